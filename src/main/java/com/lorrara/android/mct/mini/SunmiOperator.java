/*
 * Drives the device's built-in printer service and its customer-facing second screen. The
 * constructor binds the printer over AIDL and starts a DSKernel, which reports back through
 * onConnected. When DSKernel reaches VICE_APP_CONN, the instance marks the screen ready and shows
 * the welcome image. That path looks up a cached file id in preferences and checks whether the
 * file still exists on the screen. If it does not, it copies the splash asset to external storage,
 * uploads it, stores the new id and shows it. The payment and balance methods push text packets to
 * the second screen and two-line strings to the LCD through the printer service, so they need the
 * printer binding to have connected first.
 */
package com.lorrara.android.mct.mini;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sunmi.DataModel;
import com.sunmi.UPacketFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import sunmi.ds.DSKernel;
import sunmi.ds.callback.ICheckFileCallback;
import sunmi.ds.callback.IConnectionCallback;
import sunmi.ds.callback.ISendCallback;
import sunmi.ds.data.DataPacket;

import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Implements IConnectionCallback so that DSKernel, once init is called with this instance, reports
 * its connection states to onConnected and onDisConnect.
 */
public class SunmiOperator implements IConnectionCallback {

    private static final String TAG = "SunmiOperator";

    /**
     * Chooses the preferences key for a cached file id and the prefix of rendered file names. In
     * showImageOnViceDisplay, WELCOME goes through an existence check, while DYNAMIC and
     * BALANCE_INFO are shown at once.
     */
    public enum DisplayType {
        WELCOME,
        DYNAMIC,
        BALANCE_INFO
    }

    private final Context mContext;
    private final SharedPreferences mPreferences;
    /**
     * Stays null until onServiceConnected runs and becomes null again on disconnect. Every LCD and
     * print call dereferences it directly.
     */
    private IWoyouService mPrinterService;
    private DSKernel mViceDisplayService;
    /**
     * Part of every cached file id key, so a different version code finds no cached id and uploads
     * the image again.
     */
    private long mVersionCode;
    private final Typeface mTypefaceDincond;
    /**
     * Set true only on VICE_APP_CONN and false on either disconnect path. sendFileToViceDisplay
     * reads it to decide whether to re-initialise the kernel.
     */
    private boolean mViceDisplayServiceReady;
    /**
     * Static with a fixed seed, so every process start produces the same sequence of indices, and
     * all instances share it.
     */
    private static final Random sRandom = new Random(10);
    /**
     * The last index drawn. displayOnViceScreen draws again until it gets a different value, so
     * two consecutive renders never reuse the same file name.
     */
    private int mRandomIndex;
    private final int mGreenColor;
    private final int mRedColor;
    private final int mOrangeRedColor;
    private final int mFontColor;
    private static final String sSplashImage = "splash.png";
    /**
     * Resolved once when the class loads. Both the copied assets and the rendered PNGs are written
     * to this folder.
     */
    private static final String sRootDir = Environment.getExternalStorageDirectory() + "/mct/img";

    /**
     * Both bindings complete asynchronously, so neither the printer nor the second screen is
     * usable when the constructor returns. The splash copy also runs in the background.
     */
    SunmiOperator(Context context, long versionCode) {
        mContext = context;
        mPreferences = context.getSharedPreferences("MCT", Context.MODE_PRIVATE);
        mTypefaceDincond = Typeface.createFromAsset(context.getAssets(), "typeface/dincond-light.otf");
        mGreenColor = ResourcesCompat.getColor(context.getResources(), R.color.android_green, null);
        mRedColor = ResourcesCompat.getColor(context.getResources(), R.color.rosso_corsa, null);
        mOrangeRedColor = ResourcesCompat.getColor(context.getResources(), R.color.orange_red, null);
        mFontColor = ResourcesCompat.getColor(context.getResources(), R.color.white, null);
        mVersionCode = versionCode;
        initServices();
        prepareImageResources();
    }

    /**
     * Only WELCOME triggers any work. The cached id is 0 when nothing is stored, and
     * showImageOnViceDisplay then relies on the existence check to upload the image.
     */
    void display(DisplayType displayType) {
        switch (displayType) {
            case WELCOME:
                long fileId = fetchFileId(displayType);
                showImageOnViceDisplay(displayType, fileId);
                break;
            default:
        }
    }

    /**
     * Prints the text with font name "gh" at size 26, then cuts the paper. A RemoteException is
     * only logged, so the caller cannot tell whether printing succeeded.
     */
    void print(@NonNull String content) {
        try {
            mPrinterService.printTextWithFont(content, "gh", 26, null);
            mPrinterService.cutPaper(null);
        } catch (RemoteException e) {
            Log.d(TAG, "print error > " + e);
        }
    }

    /**
     * Copies the splash asset ahead of time so the file is already on storage. The emitted path is
     * only logged, and nothing is sent to the screen from here.
     */
    private void prepareImageResources() {
        // subscribeOn(Schedulers.io()) keeps the asset read and file write off the calling thread.
        copyAssetToSdcard(mContext.getAssets(), Observable.just(sSplashImage))
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "prepareImageResources onError " + e);
                    }

                    @Override
                    public void onNext(String path) {
                        Log.d(TAG, "prepareImageResources onNext " + path);
                    }
                });
    }

    private void initServices() {
        initPrinterService();
        initViceDisplayService();
    }

    /**
     * Binds by explicit package and action with BIND_AUTO_CREATE. On connection it sends LCD
     * command 1 and then LCD command 2, in that order.
     */
    private void initPrinterService() {
        ServiceConnection connService = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mPrinterService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mPrinterService = IWoyouService.Stub.asInterface(service);
                try {
                    mPrinterService.sendLCDCommand(1);
                    mPrinterService.sendLCDCommand(2);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        mContext.bindService(intent, connService, Context.BIND_AUTO_CREATE);
    }

    /**
     * 初始化副屏，副屏创建成功后会发出回调，所有业务操作都必须在副屏创建好以后再进行
     */
    private void initViceDisplayService() {
        // Creates a fresh kernel on every call. A re-initialisation from sendFileToViceDisplay
        // therefore replaces the instance that all later sends use.
        mViceDisplayService = DSKernel.newInstance();
        mViceDisplayService.init(mContext, this);
    }

    @Override
    public void onDisConnect() {
        Log.d(TAG, "DSKernel DIS_CONN");
        mViceDisplayServiceReady = false;
    }

    @Override
    public void onConnected(ConnState connState) {
        switch (connState) {
            case AIDL_CONN:
                Log.d(TAG, "DSKernel AIDL_CONN");
                break;
            case VICE_SERVICE_CONN:
                Log.d(TAG, "DSKernel VICE_SERVICE_CONN");
                break;
            case VICE_APP_CONN:
                Log.d(TAG, "DSKernel VICE_APP_CONN");
                mViceDisplayServiceReady = true;
                display(DisplayType.WELCOME);
                break;
            case DIS_CONN:
                Log.d(TAG, "DSKernel DIS_CONN");
                mViceDisplayServiceReady = false;
                break;
            default:
                break;
        }
    }

    /**
     * Returns the cached vice display file id for this display type and version code, 0 if none.
     */
    private long fetchFileId(DisplayType displayType) {
        // The key is the enum name plus the version code: for example WELCOME with version 12
        // gives "WELCOME_12". The default is 0 when no id is stored.
        return mPreferences.getLong(displayType.toString() + "_" + mVersionCode, 0);
    }

    /**
     * Uploads a file and, on success, caches its id and shows it. If the screen is not ready, the
     * kernel is re-initialised and the send goes ahead right away, without waiting for
     * onConnected.
     */
    private void sendFileToViceDisplay(final DisplayType displayType, final String filePath) {
        if (!mViceDisplayServiceReady) {
            Log.d(TAG, "viceDisplayService not Ready");
            initViceDisplayService();
        }
        Log.d(TAG, "sendFile path : " + filePath);
        mViceDisplayService.sendFile(DSKernel.getDSDPackageName(), filePath, new ISendCallback() {
            @Override
            public void onSendSuccess(long fileId) {
                Log.d(TAG, "sendFile onSendSuccess : " + fileId);
                // Writes the id under the same key that fetchFileId reads, then shows the image
                // using that id.
                mPreferences.edit().putLong(displayType.toString() + "_" + mVersionCode, fileId).apply();
                showImageOnViceDisplay(displayType, fileId);
            }

            @Override
            public void onSendFail(int errorCode, String message) {
                Log.d(TAG, "sendFile onSendFail : " + errorCode + " " + message);
            }

            @Override
            public void onSendProcess(long sent, long total) {
                Log.d(TAG, "sendFile onSendProcess : " + filePath + " total " + sent + " " + total);
            }
        });
    }

    /**
     * Shows a previously uploaded file on the second screen. DYNAMIC and BALANCE_INFO send the
     * show command at once; WELCOME first asks whether the file id still exists.
     */
    private void showImageOnViceDisplay(final DisplayType displayType, final long fileId) {
        Log.d(TAG, "showImageOnViceDisplay() called with: type = [" + displayType + "], fileId = [" + fileId + "]");
        // Rendered images reach this branch straight from a successful upload, so their id is
        // already known to be valid.
        if (displayType == DisplayType.BALANCE_INFO || displayType == DisplayType.DYNAMIC) {
            String json = UPacketFactory.createJson(DataModel.SHOW_IMG_WELCOME, "");
            mViceDisplayService.sendCMD(DSKernel.getDSDPackageName(), json, fileId, new ISendCallback() {
                @Override
                public void onSendSuccess(long operateId) {
                    Log.d(TAG, "display image onSendSuccess : " + fileId);
                }

                @Override
                public void onSendFail(int errorCode, String message) {
                    Log.d(TAG, "display image onSendFail : " + errorCode + " " + message);
                }

                @Override
                public void onSendProcess(long sent, long total) {
                }
            });
        } else {
            // The cached WELCOME id may be 0 or may no longer exist on the second screen, so its
            // existence is checked before it is shown.
            mViceDisplayService.checkFileExist(fileId, new ICheckFileCallback() {
                @Override
                public void onCheckFail() {
                    Log.d(TAG, "checkFileExist onCheckFail");
                }

                @Override
                public void onResult(boolean exist) {
                    Log.d(TAG, "checkFileExist onResult " + exist);
                    if (exist) {
                        // show
                        String json = UPacketFactory.createJson(DataModel.SHOW_IMG_WELCOME, "");
                        mViceDisplayService.sendCMD(DSKernel.getDSDPackageName(), json, fileId, new ISendCallback() {
                            @Override
                            public void onSendSuccess(long operateId) {
                                Log.d(TAG, "display image onSendSuccess : " + fileId);
                            }

                            @Override
                            public void onSendFail(int errorCode, String message) {
                                Log.d(TAG, "display image onSendFail : " + errorCode + " " + message);
                            }

                            @Override
                            public void onSendProcess(long sent, long total) {
                            }
                        });
                    } else if (displayType == DisplayType.WELCOME) {
                        // A missing welcome file leads to a fresh asset copy and upload.
                        // sendFileToViceDisplay then stores the new id and calls back into this
                        // method, where the existence check runs again.
                        copyAssetToSdcard(mContext.getAssets(), Observable.just(sSplashImage))
                                .subscribeOn(Schedulers.io())
                                .subscribe(new Observer<String>() {
                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Log.d(TAG, "copy asset to sdcard error > " + e.getMessage());
                                    }

                                    @Override
                                    public void onNext(String path) {
                                        sendFileToViceDisplay(displayType, path);
                                    }
                                });
                    }
                }
            });
        }
    }

    /**
     * flatMap handles each emitted name separately. An error for any name ends the whole returned
     * stream with onError.
     */
    @NonNull
    private static Observable<String> copyAssetToSdcard(@NonNull final AssetManager assets,
                                                        @NonNull Observable<String> observable) {
        // Each file name is copied only when subscribed, and the absolute path of the copy is
        // emitted. A failed copy is an error.
        return observable.flatMap(new Func1<String, Observable<String>>() {
            @Override
            public Observable<String> call(final String fileName) {
                return Observable.create(new Observable.OnSubscribe<String>() {
                    @Override
                    public void call(Subscriber<? super String> subscriber) {
                        try {
                            // copyAssetsToSdcard reports its own failures by returning null, so a
                            // null result is turned into an IOException here to reach onError.
                            String fullPath = copyAssetsToSdcard(assets, fileName);
                            if (fullPath == null) {
                                throw new IOException("can't copy " + fileName);
                            }
                            subscriber.onNext(fullPath);
                        } catch (IOException e) {
                            Log.d(TAG, "io > " + e.getMessage());
                            subscriber.onError(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads assets/img/<fileName> and writes it to sRootDir/<fileName>, overwriting any existing
     * copy. For example, "splash.png" ends up at <external storage>/mct/img/splash.png. It returns
     * the absolute path, or null when the folder cannot be created or an IOException is caught.
     */
    private static String copyAssetsToSdcard(AssetManager assets, String fileName) throws IOException {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = assets.open("img/" + fileName);
            final File rootFolder = new File(sRootDir);
            if (!rootFolder.exists()) {
                if (!rootFolder.mkdirs()) {
                    Log.d(TAG, "can't create resource folder");
                    return null;
                }
            }
            final File file = new File(rootFolder, fileName);
            fos = new FileOutputStream(file);
            // Copies in chunks of 8124 bytes and stops when read returns 0 or -1.
            byte[] bytes = new byte[8124];
            int r;
            while ((r = is.read(bytes)) > 0) {
                fos.write(bytes, 0, r);
            }
            Log.d(TAG, "copy " + fileName + " success");
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "IOException " + e.getMessage());
        } finally {
            // Both streams are closed in finally so they are released on every path. The output is
            // flushed before it is closed, and close failures are ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Shows the enterprise and personal balances as two lines of text on the second screen, and
     * only the personal balance on the LCD. The amount and income arguments are not read.
     */
    void drawPayResult(int amount, int income, int enterpriseBalance, int personalBalance) {
        String enterpriseStr = "企业余额：" + formatPrice(enterpriseBalance);
        String personalStr = "个人余额：" + formatPrice(personalBalance);
        String content = enterpriseStr + "\n" + personalStr;
        showText(content);
        try {
            mPrinterService.sendLCDDoubleString("个人余额",
                    formatPrice(personalBalance),
                    null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void showText(final String content) {
        showText(null, content);
    }

    /**
     * With org.json, put with a null value removes the key, so a null title leaves only "content"
     * in the JSON.
     */
    private void showText(final String title, final String content) {
        JSONObject object = new JSONObject();
        try {
            object.put("title", title);
            object.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ISendCallback sendCallback = new ISendCallback() {
            @Override
            public void onSendSuccess(long operateId) {
                Log.d(TAG, "onSendSuccess: " + operateId);
            }

            @Override
            public void onSendFail(int resultCode, String msg) {
                Log.d(TAG, "onSendFail: " + msg);

            }

            @Override
            public void onSendProcess(long sent, long total) {
                Log.d(TAG, "onSendProcess: " + sent);
            }
        };
        DataPacket dataPacket;
        // TextUtils.isEmpty treats both null and "" as empty, so either one selects the
        // single-text packet.
        if (TextUtils.isEmpty(title)) {
            dataPacket = UPacketFactory.buildShowSingleText(DSKernel.getDSDPackageName(), object.toString(), sendCallback);
        } else {
            dataPacket = UPacketFactory.buildShowText(DSKernel.getDSDPackageName(), object.toString(), sendCallback);
        }
        // Sent without checking mViceDisplayReady; the packet's outcome is only logged by
        // sendCallback.
        mViceDisplayService.sendData(dataPacket);
    }

    /**
     * Shows the same label as text on the second screen and as the first line on the LCD, with an
     * empty second line.
     */
    void drawPayHiddenResult() {
        showText("支付成功");
        try {
            mPrinterService.sendLCDDoubleString("支付成功",
                    "",
                    null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders the given string onto a 1024x600 bitmap on an io thread and uploads it as DYNAMIC.
     * The resulting id is therefore cached under the DYNAMIC key and shown without an existence
     * check.
     */
    void drawBalanceInfo(final String info) {
        displayOnViceScreen(Observable.create(new Observable.OnSubscribe<Bitmap>() {
                    @Override
                    public void call(Subscriber<? super Bitmap> subscriber) {
                        Bitmap bitmap = Bitmap.createBitmap(1024, 600, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawColor(mContext.getResources().getColor(R.color.black_222));
                        drawBalance(canvas, info);
                        subscriber.onNext(bitmap);
                    }
                }), DisplayType.DYNAMIC)
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        Log.d(TAG, "drawBalanceInfo success");
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.d(TAG, "drawBalanceInfo error > " + throwable.getMessage());
                    }
                });
    }

    /**
     * Sends LCD command 4 before writing the personal balance as a two-line string, in that order.
     */
    void drawBalanceInfo(int enterpriseBalance, int personalBalance) {
        Log.d(TAG, "drawBalanceInfo");
        String enterpriseStr = "企业余额：" + formatPrice(enterpriseBalance);
        String personalStr = "个人余额：" + formatPrice(personalBalance);
        String content = enterpriseStr + "\n" + personalStr;
        showText(content);
        try {
            mPrinterService.sendLCDCommand(4);
            mPrinterService.sendLCDDoubleString("个人余额",
                    formatPrice(personalBalance),
                    null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The amount appears as the content on the second screen. On the LCD both lines get a leading
     * space.
     */
    void drawPayInfo(int payAmount) {
        Log.d(TAG, "drawPayInfo");
        showText("请刷卡支付", formatPrice(payAmount));
        try {
            mPrinterService.sendLCDDoubleString(" 请支付",
                    " " + formatPrice(payAmount),
                    null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A success shows the formatted refund amount under the success title. A failure shows the
     * caller's message under the failure title instead.
     */
    void showRefundResult(boolean success, int refundAmount, String message) {
        Log.d(TAG, "showRefundResult");
        showText(success ? "退款成功" : "退款失败", success ? formatPrice(refundAmount) : message);
    }

    void drawSwipeCard() {
        showText("请刷卡查询余额");
        try {
            mPrinterService.sendLCDDoubleString("请刷卡查询余额",
                    "",
                    null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller's message goes to the second screen, while the LCD always shows the fixed failure
     * label.
     */
    void payError(String message) {
        Log.d(TAG, "payError");
        showText(message);
        try {
            mPrinterService.sendLCDDoubleString("支付失败",
                    "",
                    null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves each bitmap as a PNG in sRootDir and uploads it, emitting null once per bitmap after
     * the upload has been started.
     */
    private Observable<Void> displayOnViceScreen(Observable<Bitmap> bitmapObservable, final DisplayType type) {
        return bitmapObservable.flatMap(new Func1<Bitmap, Observable<Void>>() {
            @Override
            public Observable<Void> call(final Bitmap bitmap) {
                return Observable.create(new Observable.OnSubscribe<Void>() {
                    @Override
                    public void call(Subscriber<? super Void> subscriber) {
                        int index;
                        // Draws indices in 0..99 until one differs from the previous index: if the
                        // last file used 37 and 37 comes up again, it draws again.
                        do {
                            index = sRandom.nextInt(100);
                        } while (index == mRandomIndex);
                        mRandomIndex = index;
                        String prefix;
                        if (type == DisplayType.BALANCE_INFO) {
                            prefix = "balance_";
                        } else if (type == DisplayType.DYNAMIC) {
                            prefix = "pay_";
                        } else {
                            prefix = "default_";
                        }
                        // For example, DYNAMIC with index 42 gives pay_42.png. Each prefix has at
                        // most 100 names, so files are overwritten as names repeat.
                        File file = new File(sRootDir, prefix + mRandomIndex + ".png");
                        try {
                            // sRootDir must already exist; it is created by the asset copy. If it
                            // does not exist, FileOutputStream throws and the error reaches the
                            // subscriber.
                            FileOutputStream fos = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.close();
                        } catch (Exception e) {
                            subscriber.onError(e);
                            return;
                        }
                        Log.d(TAG, "draw success > " + file.getAbsolutePath());
                        sendFileToViceDisplay(type, file.getAbsolutePath());
                        subscriber.onNext(null);
                    }
                });
            }
        });
    }

    /**
     * When the amount is nonzero, draws a label and the amount on one row with a 45px gap. The row
     * is centred horizontally, and each piece is centred vertically using its own text bounds.
     * When the amount is 0, only the prompt is drawn.
     */
    private void drawTextCenter(Canvas canvas, int amount) {
        Rect rect = new Rect();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.getClipBounds(rect);
        int h = rect.height();
        int w = rect.width();
        if (amount != 0) {
            /* 需支付 */
            String amountStr = formatPrice(amount);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setColor(mGreenColor);

            paint.setTextSize(40);
            paint.getTextBounds("需支付", 0, 3, rect);
            float labelWidth = rect.width();
            // Centres the text bounds vertically: with h=600, bounds height 30 and bottom 2, the
            // baseline is 300+15-2=313.
            float labelBaseline = h / 2f + rect.height() / 2f - rect.bottom;
            float labelOffset = rect.left;

            paint.setTypeface(mTypefaceDincond);
            paint.setTextSize(100);
            paint.getTextBounds(amountStr, 0, amountStr.length(), rect);
            float amountWidth = rect.width();
            float amountBaseline = h / 2f + rect.height() / 2f - rect.bottom;
            float amountOffset = rect.left;

            // Centres the combined width: with w=1024, a label width of 120 and an amount width of
            // 300, the result is (1024-465)/2=279.5, less the label's left bearing.
            float labelX = (w - (labelWidth + amountWidth + 45f)) / 2f - labelOffset;
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(40);
            canvas.drawText("需支付", labelX, labelBaseline, paint);
            paint.setTypeface(mTypefaceDincond);
            paint.setTextSize(100);
            // The amount starts right after the label and the 45px gap, less its own left bearing,
            // so the glyphs line up with the measured width.
            canvas.drawText(amountStr, labelWidth + labelX + 45f - amountOffset, amountBaseline, paint);
        } else {
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setColor(mGreenColor);

            paint.setTextSize(40);
            paint.getTextBounds("请刷卡支付", 0, 5, rect);

            // Uses the same vertical centring as the labelled case, applied to the prompt's own
            // bounds.
            float baseline = h / 2f + rect.height() / 2f - rect.bottom; //脚线位置
            float left = w / 2f - rect.width() / 2f - rect.left; //左边原点位置
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(40);
            canvas.drawText("请刷卡支付", left, baseline, paint);
        }
    }

    /**
     * Draws a success or error icon scaled to 60x60 and centred at y=227. The title baseline is at
     * 227+60+60=347, in green or red. amountStr is not read.
     */
    private void drawRefundResult(Canvas canvas, boolean success, String amountStr) {
        Rect rect = new Rect();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.getClipBounds(rect);
        int w = rect.width();

        BitmapFactory.Options opt = new BitmapFactory.Options();
        Bitmap bitmap;
        if (success) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_success, opt);
        } else {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_error, opt);
        }
        Bitmap iconBitmap = Bitmap.createScaledBitmap(bitmap, 60, 60, false);
        canvas.drawBitmap(iconBitmap, ((float) (w - iconBitmap.getWidth())) / 2, 227, paint);

        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(40);
        if (success) {
            paint.setColor(mGreenColor);
        } else {
            paint.setColor(mRedColor);
        }

        String text;
        if (success) {
            text = "退款成功";
        } else {
            text = "退款失败";
        }
        paint.getTextBounds(text, 0, text.length(), rect);
        float textWidth = rect.width();
        float textOffset = rect.left;
        canvas.drawText(text, (w - textWidth) / 2f - textOffset, 227 + iconBitmap.getHeight() + 60, paint);
    }

    /**
     * Puts the fixed title at baseline y=200. The amount, with a "+ " prefix, is placed so that
     * its bottom edge sits 200px above the canvas bottom.
     */
    private void drawRefundText(Canvas canvas, String amountStr) {
        String text = "+ " + amountStr;
        Rect rect = new Rect();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.getClipBounds(rect);
        int h = rect.height();
        int w = rect.width();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setColor(mGreenColor);

        paint.setTextSize(40);
        paint.getTextBounds("退款成功", 0, 4, rect);
        float titleWidth = rect.width();
        float titleOffset = rect.left;
        canvas.drawText("退款成功", w / 2f - titleWidth / 2f - titleOffset, 200, paint);


        paint.setTypeface(mTypefaceDincond);
        paint.setTextSize(100);
        paint.getTextBounds(text, 0, text.length(), rect);
        // For example, with h=600, bounds height 70 and bottom 0, the baseline is 600-200-70=330.
        float baseline = h - 200 - rect.height() - rect.bottom;
        float left = w / 2f - rect.width() / 2f - rect.left;
        paint.setTypeface(mTypefaceDincond);
        paint.setTextSize(100);
        canvas.drawText(text, left, baseline, paint);
    }

    /**
     * Uses the same layout as drawRefundResult. On failure the caller's amountStr is drawn in red
     * as the message text.
     */
    private void drawPayResult(Canvas canvas, boolean success, String amountStr) {
        Rect rect = new Rect();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.getClipBounds(rect);
        int w = rect.width();

        BitmapFactory.Options opt = new BitmapFactory.Options();
        Bitmap bitmap;
        if (success) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_success, opt);
        } else {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_error, opt);
        }
        Bitmap iconBitmap = Bitmap.createScaledBitmap(bitmap, 60, 60, false);
        canvas.drawBitmap(iconBitmap, ((float) (w - iconBitmap.getWidth())) / 2, 227, paint);

        paint.setTypeface(Typeface.DEFAULT);

        paint.setTextSize(40);
        if (success) {
            paint.setColor(mGreenColor);
        } else {
            paint.setColor(mRedColor);
        }

        String text;
        if (success) {
            text = "付款成功";
        } else {
            text = amountStr;
        }
        paint.getTextBounds(text, 0, text.length(), rect);
        float textWidth = rect.width();
        float textOffset = rect.left;
        canvas.drawText(text, (w - textWidth) / 2f - textOffset, 227 + iconBitmap.getHeight() + 60, paint);
    }

    /**
     * Lays out a view tree that is never attached, at exactly the canvas size, and draws it into
     * the canvas. Without measure and layout the views would have zero size and nothing would be
     * drawn. The string is shown as given.
     */
    private void drawBalance(Canvas canvas, String balanceJson) {
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setBackgroundColor(Color.parseColor("#222222"));
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);

        TextView text = new TextView(mContext);
        text.setPadding(20, 20, 20, 20);
        text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        text.setVisibility(View.VISIBLE);
        text.setText(balanceJson);
        text.setTextSize(30);
        text.setTextColor(Color.parseColor("#A7CD45"));
        text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        // Uniform auto-size between 24 and 48 px in steps of 1 needs a bounded TextView size,
        // which the exact MATCH_PARENT measure provides.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(text, 24, 48, 1, TypedValue.COMPLEX_UNIT_PX);

        linearLayout.addView(text);

        linearLayout.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY));
        linearLayout.layout(0, 0, canvas.getWidth(), canvas.getHeight());
        linearLayout.invalidate();
        linearLayout.draw(canvas);
    }

    private void drawSwipeCard(Canvas canvas) {
        Rect rect = new Rect();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setTypeface(Typeface.DEFAULT);
        canvas.getClipBounds(rect);
        int h = rect.height();
        int w = rect.width();

        paint.setTextSize(40);
        paint.setColor(mGreenColor);
        paint.getTextBounds("请刷卡", 0, 3, rect);

        float textWidth = rect.width(); //文字的像素宽
        float textHeight = rect.height();//文字的像素高
        float offset = rect.bottom;
        // Subtracts the text height and the bottom offset from half the remaining height: with
        // h=600, height 40 and bottom 3, the baseline is 280-3=277.
        float baseline = (h - textHeight) / 2f - offset; //脚线位置
        float left = (w - textWidth) / 2f - rect.left; //左边原点位置
        canvas.drawText("请刷卡", left, baseline, paint);
    }

    /**
     * Stacks a background, a green fill, an edge layer and a mask at cubeTop, which is 103 when
     * top is 55 and top+20 otherwise. The title and balance are then drawn above them. Every
     * drawable name built here must exist, or getIdentifier returns 0.
     */
    private void drawBalanceCube(Canvas canvas, boolean isEnterprise, int top, int balance) {
        Rect rect = new Rect();
        canvas.getClipBounds(rect);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.LEFT);
        int cubeTop;
        if (top == 55) {
            cubeTop = 103;
        } else {
            cubeTop = top + 20;
        }
        canvas.drawBitmap(initBitmap(1024, 300, R.drawable.background_color), 0f, cubeTop, paint);
        if (balance > 0) {
            // Uses one image per started 100 cents, capped at 100: for example, 2550 gives 26 and
            // 15000 gives 100.
            int index = Math.min(100, (int) Math.ceil((float) balance / 100));
            Bitmap bitmap = initBitmap(1024, 300, "g" + index);
            canvas.drawBitmap(bitmap, 0f, cubeTop, paint);
            if (index != 50 && index != 100) {
                bitmap = initBitmap(1024, 300, "gb" + index);
                canvas.drawBitmap(bitmap, 0f, cubeTop, paint);
            }
        }
        canvas.drawBitmap(initBitmap(1024, 300, R.drawable.mask_color), 0f, cubeTop, paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(20);
        paint.setColor(mFontColor);
        String title;
        if (isEnterprise) {
            title = "企业余额";
        } else {
            title = "个人余额";
        }
        paint.getTextBounds(title, 0, title.length(), rect);
        canvas.drawText(title, 132 - rect.left, top + rect.height(), paint);
        paint.setTypeface(mTypefaceDincond);
        paint.setTextSize(100);
        paint.setColor(mGreenColor);
        String balanceStr = formatPrice(balance);
        // Measures the fixed string "10000.0" rather than the balance, so the vertical position
        // stays the same for any value.
        paint.getTextBounds("10000.0", 0, 7, rect);
        canvas.drawText(balanceStr, 132 - rect.left, top + 45 + rect.height(), paint);
    }

    /**
     * Draws the same layered cube, with a red layer for the balance plus the payment and a green
     * layer for the balance. A divider and the payment amount are added to the right of the
     * balance.
     */
    private void drawColorCube(Canvas canvas, boolean isEnterprise, int top, int payAmount, int balance) {
        Rect rect = new Rect();
        canvas.getClipBounds(rect);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.LEFT);
        int cubeTop;
        if (top == 55) {
            cubeTop = 103;
        } else {
            cubeTop = top + 20;
        }
        canvas.drawBitmap(initBitmap(1024, 300, R.drawable.background_color), 0f, cubeTop, paint);
        int totalAmount = payAmount + balance;
        boolean exceed = totalAmount > 10000;
        int red = 0;
        if (payAmount > 0) {
            if (exceed) {
                red = 100;
            } else {
                // Without overflow, red is ceil((balance+pay)/100): a balance of 2550 and a
                // payment of 450 give 30. Any total above 10000 gives 100, and red is at least 2
                // whenever there is a balance.
                red = (int) Math.ceil((float) balance / 100 + (float) payAmount / 100);
            }
            if (balance > 0) {
                red = Math.max(red, 2);
            }
            canvas.drawBitmap(initBitmap(1024, 300, "r" + red), 0f, cubeTop, paint);
        }
        if (balance > 0) {
            // Without overflow, green is ceil(balance/100): 2550 gives 26. With overflow it is the
            // balance's share of the total in percent: 8000 of 12000 gives ceil(66.67)=67.
            int green = (int) Math.ceil(exceed ? balance * 100f / (payAmount + balance) : (float) balance / 100);
            if (payAmount > 0) {
                // When red and green would be equal, green drops by one, with a minimum of 1, so
                // part of the red layer stays visible.
                if (red == green) {
                    green -= 1;
                    green = Math.max(green, 1);
                }
            }
            Log.d(TAG, "drawColorCube: index " + green);
            canvas.drawBitmap(initBitmap(1024, 300, "g" + green), 0f, cubeTop, paint);
            if (green != 50 && green != 100) {
                Bitmap bitmap = initBitmap(1024, 300, "gw" + green);
                canvas.drawBitmap(bitmap, 0f, cubeTop, paint);
            }
        }
        canvas.drawBitmap(initBitmap(1024, 300, R.drawable.mask_color), 0f, cubeTop, paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(20);
        paint.setColor(mFontColor);
        String title;
        if (isEnterprise) {
            title = "企业余额";
        } else {
            title = "个人余额";
        }
        paint.getTextBounds(title, 0, title.length(), rect);
        canvas.drawText(title, 132 - rect.left, top + rect.height(), paint);
        paint.setTypeface(mTypefaceDincond);
        paint.setTextSize(100);
        paint.setColor(mGreenColor);
        String balanceStr = formatPrice(balance);
        paint.getTextBounds("10000.0", 0, 7, rect);
        canvas.drawText(balanceStr, 132 - rect.left, top + 45 + rect.height(), paint);
        // The divider sits 108px beyond the fixed "10000.0" width, and the payment column starts
        // another 108px to its right.
        int dividerX = 132 + rect.width() + 108;

        // draw middle line
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(1);
        paint.setColor(mFontColor);
        canvas.drawLine(dividerX, top + 5, dividerX, top + 5 + 120, paint);

        // draw pay
        paint.setTextSize(20);
        String title2;
        if (isEnterprise) {
            title2 = "企业支付";
        } else {
            title2 = "个人支付";
        }
        paint.getTextBounds(title2, 0, title2.length(), rect);
        canvas.drawText(title2, dividerX + 108 - rect.left, top + rect.height(), paint);
        paint.setTypeface(mTypefaceDincond);
        paint.setTextSize(100);
        paint.setColor(mOrangeRedColor);
        String payStr = formatPrice(payAmount);
        paint.getTextBounds(payStr, 0, payStr.length(), rect);
        canvas.drawText(payStr, dividerX + 108 - rect.left, top + 45 + rect.height(), paint);
    }

    /**
     * Draws a fixed-position gray bar with the personal balance. number is ceil(balance/100): 100
     * or more uses the full-bar drawable, and 1..99 uses h<number> plus hl<number>, except that 50
     * has no hl layer. A balance of 0 or less draws no bar.
     */
    private void drawGrayCube(Canvas canvas, int balance) {
        Rect rect = new Rect();
        canvas.getClipBounds(rect);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(initBitmap(819, 162, R.drawable.background_gray), 103, 474, paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(20);
        paint.setColor(mFontColor);
        paint.getTextBounds("个人余额", 0, 4, rect);
        canvas.drawText("个人余额", 132 - rect.left, 309 + 66 + rect.height(), paint);
        paint.setTypeface(mTypefaceDincond);
        paint.setTextSize(50);
        String balanceStr = formatPrice(balance);
        paint.getTextBounds(balanceStr, 0, balanceStr.length(), rect);
        canvas.drawText(balanceStr, 132 - rect.left, 415 + rect.height(), paint);
        int number = (int) Math.ceil((float) balance / 100);
        if (number >= 100) {
            Bitmap bitmap = initBitmap(820, 74, R.drawable.h100);
            canvas.drawBitmap(bitmap, 102, 474, paint);
        } else if (number > 0) {
            Bitmap bitmap = initBitmap(820, 74, "h" + number);
            canvas.drawBitmap(bitmap, 102, 474, paint);
            if (number != 50) {
                bitmap = initBitmap(820, 74, "hl" + number);
                canvas.drawBitmap(bitmap, 102, 474, paint);
            }
        }
        canvas.drawBitmap(initBitmap(820, 74, R.drawable.mask_gray), 102, 474, paint);
    }

    /**
     * Looks up the drawable by name at run time, then decodes it and scales it to w x h without
     * filtering.
     */
    private Bitmap initBitmap(int w, int h, String name) {
        int resId = mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId, null);
        return Bitmap.createScaledBitmap(bitmap, w, h, false);
    }

    private Bitmap initBitmap(int w, int h, int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId, null);
        return Bitmap.createScaledBitmap(bitmap, w, h, false);
    }

    /**
     * Converts cents to two decimals in the default locale: 12345 gives "123.45", and -50 gives
     * "-0.50". Locales that use a comma print "123,45".
     */
    private String formatPrice(int cent) {
        return String.format(Locale.getDefault(), "%.2f", (float) cent / 100);
    }
}

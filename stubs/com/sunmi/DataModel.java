// Stand-in for the customer display vendor's client library: the display commands the app sends.
package com.sunmi;

public enum DataModel {
    SHOW_IMG_WELCOME
}

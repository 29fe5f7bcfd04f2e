/*
 * Joins a product's server definition and its store listing under one id; which of the two is
 * present depends on the constructor used. The id comes from the server data whenever that is
 * given, and otherwise from the store data's productId. getCurrencySymbol maps a few currency
 * codes to display symbols.
 */
package com.iap.datamodel;

public class IapData {

    private String id;

    private IapServerData serverData;
    private IapStoreData storeData;


    public IapData(IapServerData serverData) {

        this.id = serverData.getId();
        this.serverData = serverData;
    }

    public IapData(IapStoreData storeData) {

        this.id = storeData.productId;
        this.storeData = storeData;
    }

    /**
     * The id comes only from serverData, and storeData.productId is not compared with it.
     */
    public IapData(IapServerData serverData, IapStoreData storeData) {

        this.id = serverData.getId();

        this.serverData = serverData;
        this.storeData = storeData;
    }

    public String getId() {
        return id;
    }

    public IapServerData getServerData() {
        return serverData;
    }

    public IapStoreData getStoreData() {
        return storeData;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setServerData(IapServerData serverData) {
        this.serverData = serverData;
    }

    public void setStoreData(IapStoreData storeData) {
        this.storeData = storeData;
    }

    //GBP, USD, AUD, EUR, NZD, CAD,
    public static String getCurrencySymbol(String currencyCode) {

        // Upper-casing lets "usd" match the "USD" case, and a null code throws
        // NullPointerException here.
        String upperCode = currencyCode.toUpperCase();

        switch (upperCode) {
            case "USD":
            case "AUD":
            case "NZD":
            case "CAD":
                return "$";
            case "EUR":
                return "€";
            case "GBP":
                return "£";
        }

        // Codes not listed, for example "JPY", are returned unchanged in the caller's original
        // case.
        return currencyCode;
    }
}

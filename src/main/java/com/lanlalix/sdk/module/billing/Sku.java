package com.lanlalix.sdk.module.billing;

/**
 * Pay config that the backend sends at init, one entry per item the game sells.
 */
public class Sku {

    /**
     * One item: the game's id, the store's sku id and the server's default price, used while the
     * store has no details for the sku.
     */
    public static class SkuS {
        private final String id;
        private final String skuId;
        private final String price;
        private final String currencyCode;
        private final String cnprice;

        public SkuS(String id, String skuId, String price, String currencyCode, String cnprice) {
            this.id = id;
            this.skuId = skuId;
            this.price = price;
            this.currencyCode = currencyCode;
            this.cnprice = cnprice;
        }

        public String getSkuId() {
            return skuId;
        }

        public String getDefaultPrice() {
            return price;
        }

        public String getDefaultPriceCurrencyCode() {
            return currencyCode;
        }
    }
}

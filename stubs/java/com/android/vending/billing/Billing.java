// Stand-in for the app store's in-app billing (no store here): every purchase answers unpaid.
package com.android.vending.billing;

public final class Billing {

    /** Answers whether the item was bought and paid for. */
    public interface Store {
        boolean purchase(String sku);
    }

    public static Store store = new Store() {
        public boolean purchase(String sku) {
            return false;
        }
    };

    private Billing() {}

    public static boolean purchase(String sku) {
        return store.purchase(sku);
    }
}

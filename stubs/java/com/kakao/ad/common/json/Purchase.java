// Stand-in for the Kakao ad SDK's purchase event (not served).
package com.kakao.ad.common.json;

import java.util.Currency;
import java.util.List;

public class Purchase extends Event {
    public List<Product> products;
    public Currency currency;
    public double total_price;
    public int total_quantity;
}

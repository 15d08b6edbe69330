// Stand-in for the Kakao ad SDK's product (not served).
package com.kakao.ad.common.json;

public class Product {
    public String name;
    public int quantity;
    public double price;
}

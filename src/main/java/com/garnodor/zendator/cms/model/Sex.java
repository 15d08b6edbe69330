/*
 * Two-value enumeration of sex, holding MALE and FEMALE.
 */
package com.garnodor.zendator.cms.model;

public enum Sex {
    MALE,
    FEMALE;
}

/*
 * Declares an empty public class with no fields or methods.
 */
package com.dorbeza.deprecated.v3_4;

public class MerchantCardViewDep {}

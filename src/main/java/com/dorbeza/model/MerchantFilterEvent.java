/*
 * Has no fields or methods, so an instance carries only its type.
 */
package com.dorbeza.model;

public class MerchantFilterEvent {
}

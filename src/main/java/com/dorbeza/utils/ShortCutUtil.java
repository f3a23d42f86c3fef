/*
 * Declares an empty class with no fields or methods.
 */
package com.dorbeza.utils;

public class ShortCutUtil {}

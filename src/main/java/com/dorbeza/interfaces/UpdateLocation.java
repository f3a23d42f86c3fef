/*
 * Callback that receives the newly selected city name as a string.
 */
package com.dorbeza.interfaces;

public interface UpdateLocation {
    void updateSelectedCity(String newCity);
}

/*
 * Error whose message reports an unsupported usage environment and the service code it requires.
 */
package com.brisato.service;

public class UnsupportBrisatoServiceException extends IllegalAccessError {
    public UnsupportBrisatoServiceException(int serviceCode) {
        super("Unsupport Brisato API usage environment. Brisato OS Service Code requires: " + serviceCode);
    }
}

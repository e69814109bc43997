/*
 * Maps each supported language code to the address of its user agreement.
 */
package com.zenberel.delivery.localization;

public enum Eula {
    RU("https://eula.example/ru"),
    UK("https://eula.example/uk"),
    KO("https://eula.example/ko"),
    IN("https://eula.example/in");

    private String path;

    Eula(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}

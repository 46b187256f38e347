/*
 * Bean for the answer's result list of Dexjarlib entries, which stays null until setResult runs.
 */
package com.evvinor.bigdatasdk.dynamicload.model;

import java.util.List;

/**
 * The app-upgrade server's answer: the newer implementation jars, highest version first.
 */
public class RequestResult {

    private List<Dexjarlib> result;

    public List<Dexjarlib> getResult() {
        return result;
    }

    public void setResult(List<Dexjarlib> result) {
        this.result = result;
    }
}

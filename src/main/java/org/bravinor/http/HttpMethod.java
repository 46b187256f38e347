package org.bravinor.http;

public enum HttpMethod {
    GET, POST
}

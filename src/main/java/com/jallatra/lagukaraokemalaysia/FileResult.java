package com.jallatra.lagukaraokemalaysia;

/** A resolved track: the local file that holds it. */
final class FileResult {
    final String path;

    FileResult(String path) {
        this.path = path;
    }
}

package com.belvaza.downloader;

public final class R {
  private R() {
  }
}

package com.belvaza.downloader.breakpoint;

/**
 * The type that DownloadTask holds; nothing calls a member of it.
 */
public class BreakPointInfo {
}

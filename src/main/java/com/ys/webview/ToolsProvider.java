package com.ys.webview;

import androidx.core.content.FileProvider;

/**
 * FileProvider子类，用于文件访问
 */
public class ToolsProvider extends FileProvider {
}

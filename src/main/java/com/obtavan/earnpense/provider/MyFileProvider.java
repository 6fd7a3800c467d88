/*
 * Subclasses FileProvider without adding any behaviour of its own.
 */
package com.obtavan.earnpense.provider;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {
}

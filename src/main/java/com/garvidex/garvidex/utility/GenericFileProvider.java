/*
 * Subclasses androidx FileProvider unchanged, giving it this app's own class name.
 */
package com.garvidex.garvidex.utility;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}

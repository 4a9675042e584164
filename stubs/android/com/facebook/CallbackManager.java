// Stand-in for the Facebook SDK's CallbackManager (a field type only).
package com.facebook;

public interface CallbackManager {
}

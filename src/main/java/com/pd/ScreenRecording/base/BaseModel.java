package com.pd.ScreenRecording.base;

/**
 * Base of the screens' data models.
 */
public abstract class BaseModel {
}

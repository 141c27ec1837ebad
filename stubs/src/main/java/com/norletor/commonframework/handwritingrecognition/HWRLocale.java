package com.norletor.commonframework.handwritingrecognition;

/**
 * Stand-in for the board's handwriting service's languages (another app's type); the service
 * exchanges them by name.
 */
public enum HWRLocale {
    en_US, de_DE, fr_FR
}

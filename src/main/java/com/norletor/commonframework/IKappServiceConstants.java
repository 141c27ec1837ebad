package com.norletor.commonframework;

/**
 * Shared constants of the board service interface; none are declared.
 */
public interface IKappServiceConstants {
}

package com.norletor.commonframework;

/**
 * Constants shared with the whiteboard's board service interface. Its actions and extras are
 * written as literals where they are used, so none are declared here.
 */
public interface IKappServiceConstants {
}

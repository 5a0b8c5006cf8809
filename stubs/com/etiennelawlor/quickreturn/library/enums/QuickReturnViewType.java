/*
 * Stand-in for the QuickReturn library's
 * com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType, which is not to be had from a
 * package registry: which view the scroll listener moves. The app only uses a header.
 */
package com.etiennelawlor.quickreturn.library.enums;

public enum QuickReturnViewType {
    /** A view above the list that slides up out of sight as the list scrolls down. */
    HEADER
}

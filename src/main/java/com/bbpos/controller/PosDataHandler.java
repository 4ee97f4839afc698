package com.bbpos.controller;

/**
 * Receiver of the pos library's callbacks; the library calls it from native code.
 */
final class PosDataHandler {
}

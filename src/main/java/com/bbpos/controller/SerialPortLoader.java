package com.bbpos.controller;

/**
 * Holder built beside SerialPortLib once serial_port has been loaded.
 */
final class SerialPortLoader {
}

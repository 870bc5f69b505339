/* Stand-in for the vivo SDK's parsed response: the base of what a DataParser returns; each parser returns its own subclass with the fields it read. */
package com.vivo.unionsdk.data;

public class DataResult {
}

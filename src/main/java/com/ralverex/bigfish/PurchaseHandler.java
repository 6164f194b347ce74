package com.ralverex.bigfish;

/**
 * PurchaseController under the name that the purchase layer implements.
 */
public interface PurchaseHandler extends PurchaseController {
}

/*
 * Placeholder purchase handler where purchase and query steps do nothing, every response code maps
 * to an empty name, and lifecycle calls only defer to the base class.
 */
package com.ralverex.bigfishreplacer;

import android.os.Bundle;

public class AmazonPurchaseController extends PurchaseBase {

  @Override
  protected void beginPurchase() {

  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected String responseCodeName(int responseCode)
  {
    return "";
  }

  @Override
  protected void queryPurchases()
  {
  }
}

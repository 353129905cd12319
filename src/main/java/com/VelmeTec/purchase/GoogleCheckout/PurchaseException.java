/*
 * A final checked exception that carries an optional detail message.
 */
package com.VelmeTec.purchase.GoogleCheckout;

public final class PurchaseException extends Exception {
   public PurchaseException() {
      super();
   }

   public PurchaseException(String message) {
      super(message);
   }
}

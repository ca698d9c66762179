/*
 * Checked exception carrying only a message, returned unchanged by getMessage.
 */
package com.taltatia.mortar;

class  MyWillOutOfDiskException extends Exception  {
  public MyWillOutOfDiskException(String message) 
  {
    super(message);
  }

  public String getMessage()
  {
    return super.getMessage();
  } 
};

package com.brivezo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The caller's part: mvn -q test -Dtest=Example -Durl=<URL> [-Dtimeout=<ms>]
@RunWith(RobolectricTestRunner.class)
public class Example {
  @Test
  public void run() {
    System.out.println(SparkNativeHttp.get(System.getProperty("url"), Integer.getInteger("timeout", 10000)));
  }
}

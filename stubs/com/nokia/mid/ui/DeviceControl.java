// Stand-in for the Nokia UI API's DeviceControl: there is no vibra motor here, so it only records
// the requests.
package com.nokia.mid.ui;

public class DeviceControl
{
  public static volatile int vibraRequests;
  public static volatile boolean vibrating;

  public static void startVibra(int frequency, long duration)
  {
    vibraRequests++;
    vibrating = true;
  }

  public static void stopVibra()
  {
    vibrating = false;
  }
}

// Stand-in for the Hikvision VMS platform SDK's login data (com.hikvision.vmsnetsdk), which no registry serves.
// There is no camera platform here, so it carries nothing.
package com.hikvision.vmsnetsdk;

public class ServInfo {
}

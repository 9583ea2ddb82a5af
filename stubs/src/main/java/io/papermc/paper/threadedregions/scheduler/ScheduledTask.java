/* Stand-in for the Folia scheduler API (no Folia server can be had here): its tasks queue onto the stand-in main thread. */
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {}

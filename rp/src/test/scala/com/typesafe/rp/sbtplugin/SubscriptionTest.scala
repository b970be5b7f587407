/*
 * Exercises the one-time subscription check that loading starts in the background, in three cases:
 * against a stub HTTP service, with rp.debug faking an answer, and against the unreachable default
 * address. The results arrive later, so the tests poll the log with await or wait with sleep.
 */
package com.typesafe.rp.sbtplugin

import org.junit.Assert._
import org.junit.Test

/** The subscription check and its update notices, done once at load. */
class SubscriptionTest {
  val noPremium = "[warn] == Typesafe Reactive Platform: No premium subscription attached to this account."

  @Test def checkAgainstTheStandInService(): Unit = {
    val service = stubs.SubscriptionService.start(0, "15v01p07", "15v02p01")
    val url = sys.props.get("rp.validate.url")
    try {
      // Replaces the unreachable address that Builds.debug would otherwise set; the earlier value
      // is put back in finally.
      sys.props("rp.validate.url") = s"http://127.0.0.1:${service.getAddress.getPort}/"
      val b = new Builds().load(debug = false)
      val out = b.await("PlatformRelease")
      assertTrue(out.contains(noPremium))
      assertTrue(out.contains("[warn] == Typesafe Reactive Platform: A new patch version of Typesafe Reactive Platform is available: 15v01p07"))
      assertTrue(out.contains("[info] == Typesafe Reactive Platform: A new major version version of Typesafe Reactive Platform is available: 15v02p01"))
      assertTrue(out.contains("""{"authorizedForProduction":false,"$type":"com.typesafe.rp.protocol.SubscriptionLevelEvent"}"""))
      assertTrue(out.contains(""""availableFullVersion":"15v01p07","availableMajorVersion":"15v02p01","installedFullVersion":"15v01p05","installedMajorVersion":"15v01","fullUpdate":true,"majorUpdate":true"""))
      // A reload must not repeat the check, so the no-premium line still appears only once.
      b.load(debug = false)
      Thread.sleep(500)
      assertEquals(1, b.out.split("\n").count(_ == noPremium))
    } finally {
      service.stop(0)
      url.fold[Unit](sys.props -= "rp.validate.url")(sys.props("rp.validate.url") = _)
    }
  }

  @Test def debugFakesAnInvalidAnswer(): Unit = {
    val out = new Builds().load().await("A new major version")
    assertTrue(out.contains(noPremium))
    // In debug mode the answer is faked, with placeholder versions x and y.
    assertTrue(out.contains("A new patch version of Typesafe Reactive Platform is available: x"))
    assertTrue(out.contains("A new major version version of Typesafe Reactive Platform is available: y"))
  }

  @Test def unreachableServiceLeavesLoadingAlone(): Unit = {
    val b = new Builds().load(debug = false)
    Thread.sleep(500)
    assertFalse(b.out.contains("premium"))
    // Even when the service can't be reached, the state still records that the warnings were
    // issued.
    assertTrue(b.state.get(ReactivePlatformKeys.rpEolAndSubscriptionWarningsIssued).get)
  }
}

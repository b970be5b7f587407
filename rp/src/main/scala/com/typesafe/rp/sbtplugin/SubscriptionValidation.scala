/*
 * Sends a subscription check to a remote endpoint as JSON and decodes the JSON reply. validate
 * builds the request, picks the URL, posts it through rawPost and unpickles the answer.
 * validateAsync runs the same blocking call on the caller's execution context.
 */
package com.typesafe.rp.sbtplugin

import java.io._
import java.net.{HttpURLConnection, URL}
import sbt.serialization._
import scala.concurrent.{ExecutionContext, Future}

case class ValidateSubscriptionRequest(subscriptionId: String, fullVersion: String, familyVersion: String)
case class ValidateSubscriptionResponse(isValidSubscription: Boolean, latestPatchRelease: String, latestFullRelease: String)

object ValidateSubscriptionRequest {
  implicit val pickler = genPickler[ValidateSubscriptionRequest]
}
object ValidateSubscriptionResponse {
  implicit val pickler = genPickler[ValidateSubscriptionResponse]
  implicit val unpickler = genUnpickler[ValidateSubscriptionResponse]
}

object SubscriptionValidation {

  def validateAsync(
    subscriptionId: String,
    fullVersion: String,
    familyVersion: String
  )(implicit ev: ExecutionContext): Future[ValidateSubscriptionResponse] = Future {
    // Any exception from validate fails the returned Future.
    validate(subscriptionId, fullVersion, familyVersion)
  }
  def validate(
    subscriptionId: String,
    fullVersion: String,
    familyVersion: String
  ): ValidateSubscriptionResponse = {
    val request = new ValidateSubscriptionRequest(subscriptionId, fullVersion, familyVersion)
    // The system property rp.validate.url points the request elsewhere.
    val url = new URL(sys.props.getOrElse("rp.validate.url", "https://rp.vendor.example/reactive-platform/build-plugin/validate-subscription"))
    val response = rawPost(url, toJsonString(request))
    // fromJsonString yields a Try, so a reply that does not decode throws here.
    fromJsonString[ValidateSubscriptionResponse](response).get
  }
  def rawPost(url: URL, body: String): String =
    url.openConnection() match {
      // Only HTTP(S) connections match, so any other URL scheme ends in a MatchError.
      case con: HttpURLConnection =>
        con.setRequestMethod("POST")
        con.setRequestProperty("User-Agent", "RP-plugin")
        con.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

        con.setDoOutput(true)
        val wr = new DataOutputStream(con.getOutputStream)
        try {
          val arr = body.getBytes("UTF8")
          wr.write(arr, 0, arr.size)
          wr.flush
        } finally { wr.close }

        // The status code is discarded; getInputStream below throws for error statuses.
        con.getResponseCode

        val in = new BufferedReader(new InputStreamReader(con.getInputStream))
        // Read all lines until end of stream
        try {
          // Lines are rejoined with "\n", so the reply's original line endings and any final
          // newline are lost.
          Stream.continually(in.readLine()).takeWhile(_ != null).mkString("\n")
        } finally { in.close }
    }
}

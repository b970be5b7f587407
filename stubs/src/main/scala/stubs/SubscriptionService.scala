// Stand-in for the subscription service: a small HTTP server on 127.0.0.1 that reads the plugin's validation
// request and answers every one as not valid, with the latest releases given on its command line.
// It never answers valid.
package stubs

import com.sun.net.httpserver.{ HttpExchange, HttpHandler, HttpServer }
import java.net.InetSocketAddress
import org.json4s.JString

object SubscriptionService {
  /** Arguments: port, latest patch release, latest full release. */
  def main(args: Array[String]): Unit = {
    val server = start(args(0).toInt, args(1), args(2))
    println(s"Subscription stand-in at http://127.0.0.1:${server.getAddress.getPort}/")
  }

  def start(port: Int, latestPatch: String, latestFull: String): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/", new HttpHandler {
      def handle(ex: HttpExchange): Unit = {
        val body = scala.io.Source.fromInputStream(ex.getRequestBody, "UTF-8").mkString
        val wellFormed = jawn.support.json4s.Parser.parseFromString(body).toOption.exists(_ \ "subscriptionId" match {
          case JString(_) => true
          case _ => false
        })
        val reply = if (wellFormed) s"""{"isValidSubscription": false, "latestPatchRelease": "$latestPatch", "latestFullRelease": "$latestFull"}"""
        else """{"error": "expected a JSON object with a subscriptionId"}"""
        val bytes = reply.getBytes("UTF-8")
        ex.getResponseHeaders.set("Content-Type", "application/json; charset=UTF-8")
        ex.sendResponseHeaders(if (wellFormed) 200 else 400, bytes.length)
        ex.getResponseBody.write(bytes)
        ex.close()
      }
    })
    server.start()
    server
  }
}

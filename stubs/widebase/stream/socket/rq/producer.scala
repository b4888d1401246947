// Stand-in for the client library of the publish channel, which no registry serves. It holds only
// what t1ck-notify calls and sends each request as one text line over TCP to host:port; no broker
// is written, so any TCP listener receives the lines.
package widebase.stream.socket.rq

import java.io.PrintWriter
import java.net.Socket

class producer {
  var host = "localhost"
  var port = 60000
  var username: String = null
  var password: String = null

  protected var pattern: String = null
  protected var socket: Socket = null
  protected var out: PrintWriter = null

  def filter(pattern: String): Unit = this.pattern = pattern

  def login() = {
    socket = new Socket(host, port)
    out = new PrintWriter(socket.getOutputStream, true)
    out.println("login " + username + " " + password)
    this
  }

  def notify(table: String, event: String): Unit =
    out.println("notify " + pattern + " " + table + " " + event)

  def close: Unit = if (socket != null) socket.close()
}

object producer {
  def apply() = new producer
}

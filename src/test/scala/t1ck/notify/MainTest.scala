/*
 * Tests the notify command end to end. One test calls Main.run in-process and checks the text
 * lines a local socket listener receives. The others launch Main in a child JVM and check its exit
 * code and output for help and for usage errors.
 */
package t1ck.notify

import java.io.File
import java.net.ServerSocket

import scala.io.Source

import org.junit.Assert.{ assertEquals, assertTrue }
import org.junit.Test

import xsbti.AppConfiguration

class MainTest {
  /** Runs t1ck.notify.Main in a child JVM, as Main exits the JVM on help and on errors. */
  def child(args: String*) = {
    val java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java"
    val command = Seq(java, "-cp", System.getProperty("java.class.path"), "t1ck.notify.Main") ++ args
    // Merging stderr into stdout puts error messages in the captured output, and reading it fully
    // before waitFor keeps the child from blocking on a full pipe.
    val process = new ProcessBuilder(command: _*).redirectErrorStream(true).start()
    val output = Source.fromInputStream(process.getInputStream).mkString
    (process.waitFor(), output)
  }

  @Test def publish(): Unit = {
    // Port 0 makes the OS pick a free port, so tests never collide.
    val server = new ServerSocket(0)
    try {
      val configuration = new AppConfiguration {
        def arguments = Array("-f", "ib.*", "-u", "rq://bob:a:b@127.0.0.1:" + server.getLocalPort, "quotes", "insert")
        def baseDirectory = null
        def provider = null
      }
      assertEquals(0, new Main().run(configuration).asInstanceOf[xsbti.Exit].code)
      // Accepting after run still works because the connection waits in the listen backlog.
      val lines = Source.fromInputStream(server.accept().getInputStream).getLines().toList
      // The password keeps everything after the first colon, here "a:b".
      assertEquals(List("login bob a:b", "notify ib.* quotes insert"), lines)
    } finally {
      server.close()
    }
  }

  @Test def help(): Unit = {
    val (code, output) = child("-h")
    assertEquals(0, code)
    assertTrue(output, output.contains("usage: t1ck-notify"))
  }

  @Test def mistake(): Unit = {
    val (code, output) = child("quotes")
    assertEquals(1, code)
    assertTrue(output, output.contains("Table not set"))

    val (badCode, badOutput) = child("-x", "quotes", "insert")
    assertEquals(1, badCode)
    assertTrue(badOutput, badOutput.contains("Unrecognized option: -x"))
  }
}

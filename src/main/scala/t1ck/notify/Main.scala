/*
 * Sends one notification, made of a table and an event, through a widebase socket producer. The
 * launcher entry `Main.run` hands its arguments to the companion's `main`. `main` parses POSIX
 * options for a filter, help and a channel URI, and sets the producer's host, port and credentials
 * from that URI. It then requires two positional arguments before it logs in, notifies and closes
 * the producer.
 */
package t1ck.notify

import net.liftweb.common.{ Logger, Loggable }

import xsbti.{ AppMain, AppConfiguration }

class Main extends AppMain with Logger with Loggable {
  def run(configuration: AppConfiguration) = {
    // Code that loads classes through the thread's context loader will resolve them from this
    // application's loader rather than the launcher's.
    Thread.currentThread.setContextClassLoader(getClass.getClassLoader)
    Main.main(configuration.arguments)
    // Reached only if `main` returns; every `sys.exit` in `main` ends the process first.
    new Exit(0)
  }

  protected class Exit(val code: Int) extends xsbti.Exit
}

import org.apache.commons.cli.{ Options, Option, PosixParser, HelpFormatter, ParseException }

object Main extends Logger with Loggable {
  def main(args: Array[String]) {
    val options = new Options() {
      {
        //option
        {
          // `OptionBuilder` keeps static state, so these settings apply to the next `create` call,
          // which must come before another option is built.
          org.apache.commons.cli.OptionBuilder.withArgName("pattern")
          org.apache.commons.cli.OptionBuilder.hasArg
          org.apache.commons.cli.OptionBuilder.withDescription("publish filter")
          addOption(org.apache.commons.cli.OptionBuilder.create('f'))
        }
        addOption(new Option("h", "print this message"));
        //option
        {
          org.apache.commons.cli.OptionBuilder.withArgName("uri")
          org.apache.commons.cli.OptionBuilder.hasArg
          org.apache.commons.cli.OptionBuilder.withDescription("uri of publish channel")
          addOption(org.apache.commons.cli.OptionBuilder.create('u'))
        }
      }
    }

    val producer = widebase.stream.socket.rq.producer()

    var table: String = null
    var event: String = null
    try {
      // parse the command line arguments
      val line = (new PosixParser()).parse(options, args)

      if (line.hasOption('f')) {
        producer.filter(line.getOptionValue('f'))
      }

      if (line.hasOption('h')) {
        (new HelpFormatter()).printHelp("t1ck-notify", options)
        sys.exit(0);
      }

      if (line.hasOption('u')) {
        val uri = new java.net.URI(line.getOptionValue('u'))

        producer.host = uri.getHost()
        // A URI without a port gives -1, which leaves the producer's current port unchanged.
        if (uri.getPort() != -1) {
          producer.port = uri.getPort()
        }

        if (uri.getUserInfo() != null) {
          // User info "user:pw" gives username "user" and password "pw"; without a colon the whole
          // text becomes the username.
          val colon = uri.getUserInfo().indexOf(':');
          if (colon == -1) {
            producer.username = uri.getUserInfo()
          } else {
            producer.username = uri.getUserInfo().substring(0, colon)
            producer.password = uri.getUserInfo().substring(colon + 1)
          }
        }
      }

      // Arguments beyond the second are ignored; with fewer than two, `table` and `event` stay
      // null and the checks below exit with status 1.
      if (line.getArgs().size > 1) {
        table = line.getArgs.head
        event = line.getArgs()(1)
      }

    } catch {
      case e: ParseException => {
        error(e.getMessage())
        sys.exit(1);
      }
    }

    if (table == null) {
      error("Table not set")
      sys.exit(1);
    }

    if (event == null) {
      error("Event not set")
      sys.exit(1);
    }

    try {
      // The producer is closed even when login or notify throws.
      producer.login().notify(table, event)
    } finally {
      producer.close
    }
  }
}

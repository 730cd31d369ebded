package com.ibm.team.jfs.app.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Indentation follows the nesting of traceEnter and traceLeave calls. The depth lives in a static
 * per-thread field, so nesting spans every LogUtil instance used on that thread.
 */
public class LogUtil {

  /**
   * Create a logger for the given class
   *
   * @param clazz
   *          The class to assign this logger to
   */
  public LogUtil(Class<?> clazz) {
    if (clazz == null) {
      throw new IllegalArgumentException("class must not be null"); //$NON-NLS-1$
    }
    _class = clazz;
    _logger = LogFactory.getLog(_class);
  }

  /**
   * @return the logger
   */
  public Log getLog() {
    return _logger;
  }

  /**
   * Send a formatted "trace" message to the logger
   *
   * @param message
   *          A format string
   * @param args
   *          Arguments for the format string
   */
  public void trace(String message, Object ... args) {
    // A null message logs nothing. With no arguments the message is logged unformatted, so a
    // literal '%' needs no escaping. With arguments, a bad format or argument logs a notice
    // instead and is never thrown to the caller.
    if (message == null
        || !_logger.isTraceEnabled()) {
      return;
    }
    String msg = indentMessage(message);
    if (args == null
        || args.length == 0) {
      _logger.trace(msg);
    } else {
      try {
        _logger.trace(String.format(msg, args));
      } catch (Throwable t) {
        _logger.trace(String.format("The arguments passed to the trace method with the msg \"%s\" caused the exception \"%s\": %s", //$NON-NLS-1$
                  msg, t.getClass().getSimpleName(), t.getMessage()));
      }
    }
  }

  /**
   * Send a formatted "debug" message to the logger
   *
   * @param message
   *          A format string
   * @param args
   *          Arguments for the format string
   */
  public void debug(String message, Object ... args) {
    if (message == null
        || !_logger.isDebugEnabled()) {
      return;
    }
    String msg = indentMessage(message);
    if (args == null
        || args.length == 0) {
      _logger.debug(msg);
    } else {
      try {
        _logger.debug(String.format(msg, args));
      } catch (Throwable t) {
        _logger.debug(String.format("The arguments passed to the debug method with the msg \"%s\" caused the exception \"%s\": %s", //$NON-NLS-1$
                  msg, t.getClass().getSimpleName(), t.getMessage()));
      }
    }
  }

  /**
   * Send a formatted "info" message to the logger
   *
   * @param message
   *          A format string
   * @param args
   *          Arguments for the format string
   */
  public void info(String message, Throwable t, Object ... args) {
    if (message == null
        || !_logger.isInfoEnabled()) {
      return;
    }
    String msg = indentMessage(message);
    if (args == null
        || args.length == 0) {
      if (t == null) {
        _logger.info(msg);
      } else {
        _logger.info(msg, t);
      }
    } else {
      try {
        String formatted = String.format(msg, args);
        if (t == null) {
          _logger.info(formatted);
        } else {
          _logger.info(formatted, t);
        }
      } catch (Throwable ignore) {
        _logger.info(String.format("The arguments passed to the info method with the msg \"%s\" caused the exception \"%s\": %s", //$NON-NLS-1$
            msg, ignore.getClass().getSimpleName(), ignore.getMessage()));
      }
    }
  }
  /**
   * Send a formatted "info" message to the logger
   *
   * @param message
   *          A format string
   * @param args
   *          Arguments for the format string
   */
  public void info(String message, Object ... args) {
    // A Throwable given right after the message resolves to the three-parameter overload, so it is
    // logged as the exception, not used as a format argument.
    info(message, null, args);
  }

  /**
   * Send a formatted "warn" message to the logger
   *
   * @param message
   *          A format string
   * @param args
   *          Arguments for the format string
   */
  public void warn(String message, Throwable t, Object ... args) {
    if (message == null
        || !_logger.isWarnEnabled()) {
      return;
    }
    String msg = indentMessage(message);
    if (args == null
        || args.length == 0) {
      if (t == null) {
        _logger.warn(msg);
      } else {
        _logger.warn(msg, t);
      }
    } else {
      try {
        String formatted =  String.format(msg, args);
        if (t == null) {
          _logger.warn(formatted);
        } else {
          _logger.warn(formatted, t);
        }
      } catch (Throwable ignore) {
        _logger.warn(String.format("The arguments passed to the warn method with the msg \"%s\" caused the exception \"%s\": %s", //$NON-NLS-1$
                  message, ignore.getClass().getSimpleName(), ignore.getMessage()));
      }
    }
  }

  /**
   * Send a formatted "warn" message to the logger
   *
   * @param message
   *          A format string
   * @param args
   *          Arguments for the format string
   */
  public void warn(String message, Object ... args) {
    warn(message, null, args);
  }

  /**
   * Send a formatted "error" message to the logger
   *
   * @param message
   *          A format string
   * @param args
   *          Arguments for the format string
   */
  public void error(String message, Throwable t, Object ... args) {
    if (message == null
        || !_logger.isErrorEnabled()) {
      return;
    }
    String msg = indentMessage(message);
    if (args == null
        || args.length == 0) {
      if (t == null) {
        _logger.error(msg);
      } else {
        _logger.error(msg, t);
      }
    } else {
      try {
        String formatted = String.format(msg, args);
        if (t == null) {
          _logger.error(formatted);
        } else {
          _logger.error(formatted, t);
        }
      } catch (Throwable ignore) {
        _logger.error(String.format("The arguments passed to the error method with the msg \"%s\" caused the exception \"%s\": %s", //$NON-NLS-1$
                  message, ignore.getClass().getSimpleName(), ignore.getMessage()));
      }
    }
  }

  /**
   * Send a formatted "error" message to the logger
   *
   * @param message
   *          A format string
   * @param args
   *          Arguments for the format string
   */
  public void error(String message, Object ... args) {
    error(message, null, args);
  }

  /**
   * Send a formatted "fatal" message to the logger
   *
   * @param message
   *          A format string
   * @param args
   *          Arguments for the format string
   */
  public void fatal(String message, Throwable t, Object ... args) {
    if (message == null
        || !_logger.isFatalEnabled()) {
      return;
    }
    String msg = indentMessage(message);
    if (args == null
        || args.length == 0) {
      if (t == null) {
        _logger.fatal(msg);
      } else {
        _logger.fatal(msg, t);
      }
    } else {
      try {
        String formatted = String.format(msg, args);
        if (t == null) {
          _logger.fatal(formatted);
        } else {
          _logger.fatal(formatted, t);
        }
      } catch (Throwable ignore) {
        _logger.fatal(String.format("The arguments passed to the fatal method with the msg \"%s\" caused the exception \"%s\": %s", //$NON-NLS-1$
                  message, ignore.getClass().getSimpleName(), ignore.getMessage()));
      }
    }
  }

  /**
   * Send a formatted "fatal" message to the logger
   *
   * @param message
   *          A format string
   * @param args
   *          Arguments for the format string
   */
  public void fatal(String message, Object ... args) {
    fatal(message, null, args);
  }

  /**
   * Send a formatted "trace" message to the logger with an [ENTERING] tag
   *
   * @param message
   *          A format string
   * @param args
   *          Arguments for the format string
   */
  public void traceEnter(String message, Object ... args) {
    if (message == null
        || !_logger.isTraceEnabled()) {
      return;
    }
    // The depth is raised before the padding is built, so the ENTERING line sits at the new level.
    // With the default indent of 2, the first enter on a thread is at depth 0 and gets no padding.
    incrementCallDepth();
    StringBuilder buf = new StringBuilder(127);
    buf.append(getIndentString());
    buf.append("[ENTERING] "); //$NON-NLS-1$
   if (args == null
        || args.length == 0) {
      buf.append(message);
    } else {
      try {
        // Enter and leave lines use the raw message, not indentMessage, since their padding comes
        // from the depth itself.
        buf.append(String.format(message, args));
      } catch (Throwable ignore) {
        buf.append(String.format("The arguments passed to the trace method with the msg \"%s\" caused the exception \"%s\": %s", //$NON-NLS-1$
                  message, ignore.getClass().getSimpleName(), ignore.getMessage()));
      }
    }
    _logger.trace(buf.toString());
  }

  /**
   * Send a formatted "trace" message to the logger with an [EXITING] tag
   *
   * @param message
   *          A format string
   * @param args
   *          Arguments for the format string
   */
  public void traceLeave(String message, Object ... args) {
    if (message == null
        || !_logger.isTraceEnabled()) {
      return;
    }
    StringBuilder buf = new StringBuilder(127);
    buf.append(getIndentString());
    // Two spaces keep the tag as wide as "[ENTERING] ", so paired lines align.
    buf.append("[EXITING]  "); //$NON-NLS-1$
   if (args == null
        || args.length == 0) {
      buf.append(message);
    } else {
      try {
        buf.append(String.format(message, args));
      } catch (Throwable ignore) {
        buf.append(String.format("The arguments passed to the trace method with the msg \"%s\" caused the exception \"%s\": %s", //$NON-NLS-1$
            message, ignore.getClass().getSimpleName(), ignore.getMessage()));
      }
    }
    _logger.trace(buf.toString());
    // The line is logged before the depth is lowered, so it matches the indent of its ENTERING
    // line. The depth only changes while trace is enabled; turning trace off between an enter and
    // its leave leaves the depth raised.
    decrementCallDepth();
  }

  /**
   * The logger
   */
  private final Log _logger;

  /**
   * The class to which the logger is associated
   */
  private final Class<?> _class;

  /**
   * The indent level
   */
  private static final int _indent;
  static {
    // A negative value falls back to 2, and 0 turns indentation off. A non-numeric value makes
    // parseInt throw, which fails class initialisation.
    int indentProp = Integer.parseInt(System.getProperty("jazz.trace.indentLevel", "2")); //$NON-NLS-1$ //$NON-NLS-2$
    if (indentProp < 0) {
      indentProp = 2;
    }
    _indent = indentProp;
  }

  /**
   * The call depth
   */
  private static ThreadLocal<Integer> _callDepth = new ThreadLocal<Integer>();

  /**
   * @return The call depth
   */
  private static Integer getCallDepth() {
    Integer ndx = _callDepth.get();
    if (ndx == null) {
      // A thread starts one level below zero, so messages before its first traceEnter are not
      // indented.
      ndx = new Integer(0 - _indent);
      _callDepth.set(ndx);
    }
    return ndx;
  }

  /**
   * Set the call depth
   *
   * @param depth
   *          The depth to set
   */
  private static void setCallDepth(int depth) {
    _callDepth.set(new Integer(depth));
  }

  /**
   * Increment the call depth
   */
  private static void incrementCallDepth() {
    int ndx = getCallDepth();
    ndx += _indent;
    setCallDepth(ndx);
  }

  /**
   * Decrement the call depth
   */
  private static void decrementCallDepth() {
    int ndx = getCallDepth();
    // A leave with no open enter finds the depth below zero and does nothing, so the depth never
    // drops further.
    if (ndx < 0) {
      return;
    }
    ndx -= _indent;
    setCallDepth(ndx);
  }

  /**
   * Prepend the message with indent padding
   *
   * @param message
   *          The message to pre-pend
   * @return the indented message
   */
  private static String indentMessage(String message) {
    // Inside an enter, the message is padded one level deeper than the current depth. For example,
    // with indent 2 and one enter open (depth 0), it gets 2 spaces under the unpadded ENTERING
    // line.
    if (getCallDepth() < 0) {
      return message;
    }
    incrementCallDepth();
    String msg = String.format("%s%s", getIndentString(), message); //$NON-NLS-1$
    decrementCallDepth();
    return msg;
  }

  /**
   * @return The indent string
   */
  private static String getIndentString() {
    int ndx = getCallDepth();
    // One space per unit of depth; zero or less gives no padding.
    if (ndx <= 0) {
      return new String();
    }
    char [] chars = new char[ndx];
    for (int i = 0; i < ndx; ++i) {
      chars[i] = ' ';
    }
    return new String(chars);
  }
}

package progress.message.jimpl;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import progress.message.client.prAccessor;
import progress.message.resources.prMessageFormat;
import progress.message.zclient.SubjectUtil;

/** All of the rules for getting a legal destination name. */
class DestinationNames {

  /** Max length of a queue name. */
  static final int MAX_QUEUE_NAME_LENGTH = 256;

  /** Max length of a topic name. */
  static final int MAX_TOPIC_NAME_LENGTH = 256;

  /** Max length of a routing name. */
  static final int MAX_ROUTING_NAME_LENGTH = 256;

  /** Max length of a message selector. */
  static final int MAX_SELECTOR_LENGTH = 1024;

  /**
   * Determine whether <b>destination</b> is a routed destination
   * 
   * @param destination
   *          to check
   * @return boolean <i>true</i> iff <b>destination</b> is a routed
   *         destination.
   */
  static boolean isRoutedDestination (Destination destination)
    throws JMSException {
    boolean rc;
    if (destination instanceof javax.jms.Queue) {
      javax.jms.Queue q = (javax.jms.Queue) destination;
      rc = containsRoutingSeparator (q.getQueueName ());
    } else {
      javax.jms.Topic t = (javax.jms.Topic) destination;
      rc = containsRoutingSeparator (t.getTopicName ());
    }
    return rc;
  }

  /**
   * Does <b>queueName</b> or <b>topicName</b> contain the routing indicator?
   * 
   * @param name
   *          to parse
   * @return boolean <i>true</i> iff <b>name</b> contains the double-colon
   *         within it.
   */
  static boolean containsRoutingSeparator (String name) {
    // True for "::" anywhere in the name, including at the very start, as in "::q".
    return (name.lastIndexOf ("::") > -1);
  }

  /**
   * Get the routing name for <b>destination</b>.
   */
  static String getRoutingName (Destination destination) throws JMSException {
    if (destination == null) {
      return null;
    } else if (destination instanceof javax.jms.Queue) {
      javax.jms.Queue queue = (javax.jms.Queue) destination;
      return extractRoutingName (queue.getQueueName ());
    } else {
      javax.jms.Topic topic = (javax.jms.Topic) destination;
      return extractRoutingName (topic.getTopicName ());
    }
  }

  /**
   * Get the routing name from <b>qName</b>. This consists of everything before
   * the double colon.
   */
  static String extractRoutingName (String qName) {
    // The split is at the last "::", so "a::b::q" gives "a::b". A name with no "::" gives null,
    // not an empty string.
    int where = qName.lastIndexOf ("::");
    return (where == -1) ? null : qName.substring (0, where);
  }

  /**
   * Get the subject name for <b>destination</b>.
   */
  static String getSubjectName (Destination destination) throws JMSException {
    if (destination == null) {
      return null;
    } else if (destination instanceof javax.jms.Queue) {
      javax.jms.Queue queue = (javax.jms.Queue) destination;
      return extractSubjectName (queue.getQueueName ());
    } else {
      javax.jms.Topic topic = (javax.jms.Topic) destination;
      return extractSubjectName (topic.getTopicName ());
    }
  }

  /** Get the subject name from <b>qName</b> */
  static String extractSubjectName (String qName) {
    int where = qName.lastIndexOf ("::");
    // The split is at the last "::", so "a::b::q" gives "q". A name with no "::" is returned
    // whole.
    return (where == -1) ? qName : qName.substring (where + 2);
  }

  /**
   * Validate the given queue name.
   * 
   * @param qName
   *          to validate
   * @return boolean <i>true</i>
   * @throws InvalidDestinationException
   */
  static boolean validateQueueName (String qName)
    throws InvalidDestinationException {

    // Null and "" are both reported as QUEUE_EMPTY.
    int len = (qName == null) ? 0 : qName.length ();

    if (len == 0) {
      throw new InvalidDestinationException (prAccessor
        .getString ("QUEUE_EMPTY"));
    }

    // The limit applies to the whole name, including any routing prefix.
    if (len > MAX_QUEUE_NAME_LENGTH) {
      String msg = prAccessor.getString ("QUEUE_NAME_TOO_LONG");
      Object[] args = { Integer.toString (MAX_QUEUE_NAME_LENGTH) };
      throw new InvalidDestinationException (prMessageFormat.format (msg, args));
    }

    if (qName.indexOf ("$") != -1) {
      throw new InvalidDestinationException (prAccessor
        .getString ("QUEUE_INVALID_CHARS"));
    }

    // Walk the queue name looking for * or # characters.
    // These characters are reserved as wildcards for
    // matching topics. They cannot be used in the middle
    // of a name segment.
    StringBuffer sb = new StringBuffer (qName);
    // The loop starts at index 1, so a wildcard as the first character is never checked; "*.a"
    // passes.
    char c = sb.charAt (0);

    for (int i = 1; i < len; ++i) {
      char c2 = sb.charAt (i);
      if ((c2 == '*') || (c2 == '#')) {
        // A wildcard must follow a '.' and be followed by '.' or the end of the name. "a.*.b" and
        // "a.*" pass; "a*" and "a.*b" are rejected.
        if (c != '.') {
          throw new InvalidDestinationException (prAccessor
            .getString ("QUEUE_INVALID_CHARS"));
        }
        // Have a '.' character
        else if ((i + 1) < len) {
          if (sb.charAt (i + 1) != '.') {
            throw new InvalidDestinationException (prAccessor
              .getString ("QUEUE_INVALID_CHARS"));
          }
        }
      }

      c = c2;
    }

    // Exclude access to the routing queue
    if (qName.equals ("SonicMQ.routingQueue")) {
      String msg = prAccessor.getString ("QUEUE_INVALID_ACCESS");
      throw new InvalidDestinationException (msg);
    }

    return true;
  }

  /**
   * Validate the given topic name.
   * 
   * @param tName
   *          to validate
   * @return boolean <i>true</i>
   * @throws InvalidDestinationException
   */
  static boolean validateTopicName (String tName)
    throws InvalidDestinationException {

    int len = (tName == null) ? 0 : tName.length ();
    if (len == 0) {
      throw new InvalidDestinationException (prAccessor
        .getString ("TOPIC_EMPTY"));
    }

    if (len > MAX_TOPIC_NAME_LENGTH) {
      String msg = prAccessor.getString ("TOPIC_NAME_TOO_LONG");
      Object[] args = { Integer.toString (MAX_TOPIC_NAME_LENGTH) };
      throw new InvalidDestinationException (prMessageFormat.format (msg, args));
    }

    if (tName.indexOf ("$") != -1) {
      throw new InvalidDestinationException (prAccessor
        .getString ("TOPIC_INVALID_CHARS"));
    }

    // If a subject group marker is present, validate the group.
    if (hasSubjectGroupMarkerAt (tName, 0)) {
      validateTopicGroup (tName);

      // Remove the group part to exclude it
      // from the next test - no wildcards, for example.
      tName = SubjectUtil.getSubjectTopic (tName);
      len = tName.length ();
    }

    // Only the topic may contain the wildcards
    StringBuffer sb = new StringBuffer (tName);
    char c = sb.charAt (0);

    for (int i = 1; i < len; ++i) {
      char c2 = sb.charAt (i);
      if ((c2 == '*') || (c2 == '#')) {
        if (c != '.') {
          throw new InvalidDestinationException (prAccessor
            .getString ("TOPIC_INVALID_CHARS"));
        }
        // Have a '.' character
        else if ((i + 1) < len) {
          if (sb.charAt (i + 1) != '.') {
            throw new InvalidDestinationException (prAccessor
              .getString ("TOPIC_INVALID_CHARS"));
          }
        }
      }

      c = c2;
    }

    return true;
  }

  /**
   * Validate the given routing name.
   * 
   * @param rName
   *          to validate
   * @return boolean <i>true</i>
   * @throws InvalidDestinationException
   */
  static boolean validateRoutingName (String rName)
    throws InvalidDestinationException {

    // Null and "" pass, because a routing name is optional.
    int len = (rName == null) ? 0 : rName.length ();

    if (len > MAX_ROUTING_NAME_LENGTH) {
      String msg = prAccessor.getString ("ROUTING_NAME_TOO_LONG");
      Object[] args = { Integer.toString (MAX_ROUTING_NAME_LENGTH) };
      throw new InvalidDestinationException (prMessageFormat.format (msg, args));
    }

    if (len > 0) {
      if ((rName.indexOf ("$") != -1) || (rName.indexOf ("\"") != -1)) {
        throw new InvalidDestinationException (prAccessor
          .getString ("ROUTING_NAME_INVALID_CHARS"));
      }

      // single hop routing only
      if (rName.indexOf ("::") != -1) {
        throw new InvalidDestinationException (prAccessor
          .getString ("ROUTING_NAME_MULTI_HOP"));
      }
    }

    return true;
  }

  /**
   * Is there a '[[' at or after the given position ?
   * 
   * @param tName
   *          of the topic to look at.
   * @param startAt
   *          Where to start looking
   * @return boolean <i>true</i> if a sequence of two square brackets was
   *         encountered.
   */
  static boolean hasSubjectGroupMarkerAt (String tName, int startAt) {
    return (tName.indexOf ("[[", startAt) != -1);
  }

  /**
   * Given the topic name (or the place you think there should be one) validate
   * the subject group indicator. This evaluates the topic name from the start.
   * 
   * @param tName
   *          topic name to check
   * @return boolean <i>true</i> if the group is valid
   */
  static boolean validateTopicGroup (String tName)
    throws InvalidDestinationException {

    // Any non-negative result means the group is valid. The method either returns true or throws.
    int rc = SubjectUtil.validateGroupName (tName);
    if (rc >= 0) {
      return true;
    }

    switch (rc) {

      // Any negative code other than -1, -3 or -4 gets the generic message.
      default: {
        throw new InvalidDestinationException (prAccessor
          .getString ("TOPIC_INVALID_GROUP_NAME"));
      }

      case -3: {
        String msg = prAccessor.getString ("TOPIC_GROUP_NAME_TOO_LONG");
        // The 64 only fills in the message text; SubjectUtil.validateGroupName does the length
        // check itself.
        Object[] args = { Integer.toString (64) };
        throw new InvalidDestinationException (prMessageFormat.format (
          msg, args));
      }

      case -1: {
        throw new InvalidDestinationException (prAccessor
          .getString ("TOPIC_INVALID_GROUP_ROUTING_COMBINATION"));
      }

      case -4: {
        throw new InvalidDestinationException (prAccessor
          .getString ("TOPIC_GROUP_INVALID_CHARS"));
      }
    }
  }

  /**
   * Validate message selector text.
   * 
   * @param mSel
   *          to check
   * @return boolean <i>true</i>
   * @throws InvalidSelectorException
   *           if it is invalid.
   */
  static boolean validateSelector (String mSel)
    throws InvalidSelectorException {

    // Null passes. Only the length is checked here, not the selector syntax.
    int len = (mSel == null) ? 0 : mSel.length ();

    if (len > MAX_SELECTOR_LENGTH) {
      String msg = prAccessor.getString ("SELECTOR_TOO_LONG");
      Object[] args = { Integer.toString (MAX_SELECTOR_LENGTH) };
      throw new InvalidSelectorException (prMessageFormat.format (
        msg, args));
    }

    return true;
  }
}

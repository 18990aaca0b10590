/*
 * Compiles JMS message selectors with SelectorFactory and matches them against one message with
 * fixed typed properties. The tests cover mixed-type numeric and string comparison, LIKE with
 * ESCAPE, IN, IS NULL and BETWEEN. They also cover three-valued logic for missing properties,
 * arithmetic precedence, and rejection of malformed selector text.
 */
package progress.message.jimpl.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;

import org.junit.Before;
import org.junit.Test;

public class SelectorTest {
    /**
     * Rebuilt before each test, so no test sees properties another one set.
     */
    private Message message;

    @Before
    public void setUp() throws JMSException {
        message = new progress.message.jimpl.Message();
        message.setByteProperty("b", (byte) 3);
        message.setIntProperty("i", 5);
        message.setLongProperty("l", 5L);
        message.setFloatProperty("f", 2.5f);
        message.setDoubleProperty("d", 2.5);
        message.setStringProperty("color", "red");
        message.setStringProperty("s", "ab_c%d");
        message.setStringProperty("q", "it's");
        message.setBooleanProperty("flag", true);
    }

    /**
     * Each selector is compiled by a new factory and matched, and the selector text is the
     * assertion message, so a failure names the selector.
     */
    private void check(boolean expected, String... selectors) throws JMSException {
        SelectorFactory factory = new SelectorFactory();
        for (int i = 0; i < selectors.length; i++) {
            assertEquals(selectors[i], expected,
                factory.createMessageSelector(selectors[i]).match(message));
        }
    }

    @Test
    public void comparesNumbersOfMixedTypes() throws JMSException {
        // Values are compared across types, int against double and byte against int, and
        // "99999999999999999999" is an integer literal beyond the long range.
        check(true, "i = 5.0", "i = l", "b < i", "f = 2.5", "d >= 2.5", "i <> 4", "i <= 5", "d < 3",
            "i > 2.5e0", "99999999999999999999 > l", "f > 2");
        // "l <> i" is false because the long and the int are both 5.
        check(false, "i = 5.1", "d > f", "b >= i", "i < 5", "l <> i");
    }

    @Test
    public void comparesStrings() throws JMSException {
        // Two single quotes inside a literal stand for one quote, matching "it's".
        check(true, "color = 'red'", "'red' = color", "color <> 'blue'", "q = 'it''s'");
        check(false, "color = 'RED'", "color <> 'red'");
    }

    @Test
    public void matchesLikePatterns() throws JMSException {
        check(true, "color LIKE 'r%'", "color LIKE 'r_d'", "s LIKE '%'", "color NOT LIKE 'b%'",
            "s LIKE 'ab!_c!%d' ESCAPE '!'", "s like 'a_!_c%' escape '!'");
        check(false, "color LIKE 're'", "color LIKE 'r_'", "color NOT LIKE '%d'",
            "color LIKE 'r!_d' ESCAPE '!'", "s LIKE 'ab!_c!%' ESCAPE '!'", "missing NOT LIKE 'x'",
            "color LIKE 'r.d'");
    }

    @Test
    public void testsInLists() throws JMSException {
        check(true, "color IN ('blue', 'red')", "color NOT IN ('blue', 'green')");
        // IN and NOT IN on a missing property are both unknown, so neither matches.
        check(false, "color IN ('blue')", "color NOT IN ('red', 'blue')",
            "missing IN ('a')", "missing NOT IN ('a')");
    }

    @Test
    public void testsNull() throws JMSException {
        check(true, "missing IS NULL", "color IS NOT NULL", "flag is not null");
        check(false, "color IS NULL", "missing IS NOT NULL");
    }

    @Test
    public void testsBetween() throws JMSException {
        check(true, "i BETWEEN 5 AND 6", "d BETWEEN 2 AND 2.5", "i NOT BETWEEN 6 AND 9",
            "i + 1 BETWEEN l AND 2 * i");
        // BETWEEN on a missing property is unknown in both its plain and NOT forms.
        check(false, "i BETWEEN 6 AND 9", "i NOT BETWEEN 1 AND 5",
            "missing BETWEEN 1 AND 2", "missing NOT BETWEEN 1 AND 2");
    }

    @Test
    public void usesThreeValuedLogicOnMissingProperty() throws JMSException {
        // Unknown OR true is true, and NOT (unknown AND false) is NOT false, which is true.
        check(true, "missing > 1 OR i = 5", "NOT (missing > 1 AND i = 4)", "flag AND TRUE",
            "NOT FALSE", "i = 4 AND i = 5 OR i = 5", "not (i = 4) and (i = 5 or i = 4)");
        // NOT of unknown stays unknown, so "NOT (missing > 1)" does not match either.
        check(false, "missing > 1", "NOT (missing > 1)", "missing > 1 AND i = 5",
            "missing > 1 OR i = 4", "NOT (missing > 1 OR i = 5)", "i = 4 AND (i = 5 OR i = 5)");
    }

    @Test
    public void appliesArithmeticPrecedence() throws JMSException {
        check(true, "1 + 2 * 3 = 7", "(1 + 2) * 3 = 9", "10 - 4 - 3 = 3", "12 / 3 / 2 = 2",
            "-i + 10 = 5", "7 / 2 = 3", "7 / 2.0 = 3.5", "i * 2 + d = 12.5", "- - i = +5");
        // Dividing by zero does not make the selector match.
        check(false, "1 + 2 * 3 = 9", "10 - 4 - 3 = 9", "i / 0 = 1");
    }

    @Test
    public void refusesMalformedSelectors() {
        // Rejected forms: an incomplete comparison, a doubled operator, an unclosed quote, a stray
        // '#', a number compared with a string literal, a two-character escape, an empty IN list,
        // an unclosed parenthesis, and IS without NULL.
        String[] selectors = {"i >", "i = = 5", "color = 'red", "i = 5 #", "i > 'x'",
            "color LIKE 'a' ESCAPE 'ab'", "color IN ()", "(i = 5", "i IS 5"};
        for (int i = 0; i < selectors.length; i++) {
            try {
                new SelectorFactory().createMessageSelector(selectors[i]);
                fail(selectors[i]);
            } catch (InvalidSelectorException e) {
                // expected
            }
        }
    }
}

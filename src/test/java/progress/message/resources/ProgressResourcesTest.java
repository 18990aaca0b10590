/*
 * Checks that a TranslatableChoice resource is returned by getTranString as a choice pattern built
 * from its limits and texts.
 */
package progress.message.resources;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressResourcesTest
{
    @Test
    public void aChoiceResourceReadsAsItsPattern()
    {
        ProgressResources resources = new ProgressResources()
        {
            protected Object[][] getContents()
            {
                return new Object[][] {{"COUNT", new TranslatableChoice(new double[] {0, 1},
                                                                       new String[] {"none", "some"},
                                                                       "how many", true)}};
            }
        };
        // Limits 0 and 1 print as doubles and pair with their texts as limit#text, separated by
        // "|".
        assertEquals("0.0#none|1.0#some", resources.getTranString("COUNT"));
    }
}

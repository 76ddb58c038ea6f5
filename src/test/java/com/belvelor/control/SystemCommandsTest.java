/*
 * Sends phrases straight to the command processor and through the talk screen's text field. It
 * checks that time, date and help are answered by system commands, and that a phrase matching no
 * command gives null. The talk-screen test also times a typed command to show that the screen
 * moves on before the speech ends.
 */
package com.belvelor.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.belvelor.control.commands.ExecutableCommand;
import com.belvelor.control.commands.ExecutableSystemCommand;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Typed text is matched against getAllCommands() and answered by the system commands.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemCommandsTest {

	@Test
	public void typedTimeDateAndHelpAreAnsweredAndAnUnknownPhraseIsNot() {
		CommandProcessor processor = Host.app().getCommandProcessor();

		ExecutableCommand time = processor.sendCommand("What time is it");
		assertEquals(ExecutableSystemCommand.ESC_Type.ESCT_TIME, ((ExecutableSystemCommand) time).getType());
		// The prompt is one or two hour digits, a colon and two minute digits, for example "9:05"
		// or "14:30".
		assertTrue(time.getPrompt(), time.getPrompt().matches("\\d{1,2}:\\d\\d"));

		ExecutableCommand date = processor.sendCommand("date");
		// The expected text is today's long US date, built here from the same clock.
		assertEquals(DateFormat.getDateInstance(DateFormat.LONG, Locale.US).format(new Date()), date.getPrompt());

		// help lists the first phrase of every command, here the system commands' own.
		ExecutableCommand help = processor.sendCommand("help");
		assertEquals("You can say for example:what time is it! help!  You can also ask for the time or the date,"
				+ " start a timer, or say cancel.", help.getPrompt());

		// No command matches the phrase, so sendCommand returns null.
		assertNull(processor.sendCommand("open the garage door"));
	}

	@Test
	public void theTalkScreenAnswersATypedCommandWithoutWaitingForTheVoice() {
		TalkActivity talk = UserSteps.talkScreen();
		send(talk, "date");
		// The timing starts after the first send, so only the second command is measured.
		long start = System.currentTimeMillis();
		send(talk, "what time is it");
		// spoken, while the screen goes on at once (a wait for the voice takes 400 ms at least)
		assertTrue(System.currentTimeMillis() - start < 400);
		// The latest TextToSpeech instance's last spoken text must be the time.
		List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
		assertTrue(spoken.get(spoken.size() - 1).matches("\\d{1,2}:\\d\\d"));
	}

	private static void send(TalkActivity talk, String text) {
		((EditText) talk.findViewById(R.id.edit_text_out)).setText(text);
		// The send button is clicked without idling the looper, so only work done within the click
		// itself counts.
		talk.findViewById(R.id.button_send).performClick();
	}
}

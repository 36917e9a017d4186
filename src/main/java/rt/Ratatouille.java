package rt;

import unnamed.GameMidlet;

/**
 * Empty subclass that gives the application its own MIDlet class name.
 */
public class Ratatouille extends GameMidlet {
	// This class is a MIDP Midlet.
	// It doesn't need any code here, everything is in the GameMidlet class.
}

/*
 * Collects a pet name of up to ten characters, acting as its own command listener. Exit asks the
 * midlet to quit, and Ok saves to the midlet's current save slot, but only once some text has been
 * entered.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class NameScreen
extends TextBox implements CommandListener
{
	
private Command exitCommand = new Command("Exit", Command.EXIT, 1);
private Command okCommand;

private GameMIDlet midlet = null;


public NameScreen(GameMIDlet midlet){
	super("Enter Your PetName","", 10, TextField.ANY); 	
	okCommand = new Command("Ok", Command.OK, 1);
	this.midlet = midlet;
	
	this.addCommand(exitCommand);
	this.addCommand(okCommand);
	this.setCommandListener(this);

}


public final void commandAction(Command com, Displayable dis){
	//exit command for exits
	if(com == exitCommand){		
		midlet.quit();	
	//Ok command for Save Menu	
	}else if(com == okCommand){
		// With an empty box, Ok does nothing and the screen stays shown.
		if(this.size()>0)
			midlet.saveGame(midlet.saveSlot);			
	
	}
	
}

}

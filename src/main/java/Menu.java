import javax.microedition.lcdui.Graphics;

public class Menu 
{
	public Menu next;
	public Menu previous;
	public String title;
	public String [] text;	
	public int cursor;
	public int type;
	
	public int align = Graphics.HCENTER | Graphics.VCENTER;
	
	public int startIndex; //index where the menu will "scroll"
	
	public int action = -1;
	public int demoMenuAction = -1;
	public boolean previousLock ;
	
	public static final int MENU_ROOT=0;
	public static final int MENU_SUB=1;
	public static final int FORM =2;
	
	public Menu (  String title, String [] text, int type )
	{
		this.title = title;
		this.text = text;
		this.type = type;	
	}
	
	public int length()
	{
		return text.length;
	}
	
	//change the text of a menu item
	public void updateItem(String newText)
	{
		text[cursor] = newText; 
	}
	
	// change the cursor but also updates start index if neccessary
	public void setCursor(int cursor) {
	
		this.cursor = cursor;
		
		if (cursor<startIndex)
			startIndex=cursor;
		else
			if (cursor > startIndex+Engine.menuMaxNVisible-1)
				startIndex = Math.max(0,cursor-Engine.menuMaxNVisible+1);	

	}	
}

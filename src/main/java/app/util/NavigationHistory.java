/*
 * Keeps one navigation back stack for list screens, made of four parallel stacks (song lists,
 * positions, titles and screen types), plus a current position and title. Callers push one entry
 * per stack as they navigate and pop when they return. The stacks are independent lists, so
 * keeping them in step is up to the callers. From construction the instance observes the message
 * bus, and on an assinatura_ativa event it passes every stored song list to removeNullItems.
 */
package app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.cifras.AppEvent;
import app.cifras.ListingType;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.MethodCallSpec;
import com.gardetix.modelo.TitleItem;

import org.apache.log4j.Logger;

public class NavigationHistory implements Observer {
	
	/**
	 * The top of each stack is the end of its list: peek reads index size-1, and pop removes it.
	 */
	private List<List<TitleItem>> songListHistory;
	private List<Integer> positionHistory;
	private List<String> titleHistory;
	private List<ListingType> screenHistory;
	
	/**
	 * The current position and title are never pushed; they are set and read directly, and only
	 * clear resets them.
	 */
	private Integer currentPosition;
	private String currentTitle;
		
	private static NavigationHistory instance;
	
	protected final static Logger logger = Logger.getLogger(NavigationHistory.class);
	
	private NavigationHistory() {
		super();
		
		songListHistory = new ArrayList<List<TitleItem>>();
		positionHistory = new ArrayList<Integer>();
		titleHistory = new ArrayList<String>();	
		screenHistory = new ArrayList<ListingType>();
		
		currentPosition = null;
		currentTitle = null;
		
		MessageBus.getInstance().addObserver(this);		
	}
	
	public static NavigationHistory getInstance() {
		if (instance == null) {
			instance = new NavigationHistory();
		}
		
		return instance;
	}	
	
	private void reloadSongLists() {
		try {
			// The try wraps the whole loop, so an exception on one list skips the lists after it.
			for (List<TitleItem> l : this.songListHistory) {
				AppUtils.removeNullItems(l);				
			}
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	public void pushPosition(Integer position) {
		positionHistory.add(position);
	}
	
	public void pushScreen(ListingType screen) {
		screenHistory.add(screen);
	}
	
	public void pushTitle(String title) {
		titleHistory.add(title);
	}
	
	public void pushSongList(List<TitleItem> songList) {
		songListHistory.add(songList);
	}
	
	public Integer getCurrentPosition() {
		return currentPosition;
	}
	
	public String getCurrentTitle() {
		return currentTitle;
	}	
	
	public Integer titleCount() {
		return titleHistory.size();
	}
	
	public Integer songListCount() {
		return songListHistory.size();
	}	
	
	/**
	 * Index 0 is the bottom of the stack, and an index out of range throws.
	 */
	public String getTitle(Integer pilePosition) {
		return titleHistory.get(pilePosition);
	}
	
	/**
	 * Each peek throws on an empty stack, for example before the first push or after clear.
	 */
	public Integer peekPosition() {
		return positionHistory.get(positionHistory.size() -1);
	}	
	
	public ListingType peekScreen() {
		return screenHistory.get(screenHistory.size() -1);
	}	
	
	public String peekTitle() {
		return titleHistory.get(titleHistory.size() -1);
	}	
	
	public List<TitleItem> getSongList(Integer pilePosition) {
		return songListHistory.get(pilePosition);
	}
	
	/**
	 * Unlike the pop methods, clear empties every stack completely, and the instance stays
	 * registered on the bus.
	 */
	public void clear() {
		this.songListHistory = new ArrayList<List<TitleItem>>();
		this.positionHistory = new ArrayList<Integer>();
		this.titleHistory = new ArrayList<String>();
		this.screenHistory = new ArrayList<ListingType>();
		
		this.currentPosition = null;
		this.currentTitle = null;
	}
	
	/**
	 * The new instance registers itself on the bus as well. The current instance is
	 * removed from the bus.
	 */
	public void resetInstance() {
		if (NavigationHistory.instance != null) {
			MessageBus.getInstance().deleteObserver(NavigationHistory.instance);
		}
		NavigationHistory.instance = new NavigationHistory();
	}
	
	// the pop methods always keep the bottom entry of each history
	public void popPosition() {
		// For example, with positions [0, 12, 40], two pops leave [0], and further pops change
		// nothing.
		if (positionHistory.size() > 1) {
			positionHistory.remove(positionHistory.size() -1);	
		}
	}	
	
	public void popScreen() {
		if (screenHistory.size() > 1) {
			screenHistory.remove(screenHistory.size() -1);			
		}		
	}	
	
	public void popTitle() {
		if (titleHistory.size() > 1) {
			titleHistory.remove(titleHistory.size() -1);			
		}		
	}	
	
	public void popSongList() {
		if (songListHistory.size() > 1) {
			songListHistory.remove(songListHistory.size() -1);
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		try {
			// A payload that is not a MethodCallSpec throws here and is only logged.
			MethodCallSpec mcs = (MethodCallSpec) data;
			
			if (observable instanceof MessageBus && mcs.getDirection() == AppEvent.assinatura_ativa) {
				this.reloadSongLists();
			}
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void setCurrentPosition(Integer currentPosition) {
		this.currentPosition = currentPosition;
	}

	public void setCurrentTitle(String currentTitle) {
		this.currentTitle = currentTitle;
	}
}

package fr.tortenix.sipop;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/** La classe qui représente une boîte aux lettres.
 * Contient les messages que l'utilisateur peut consulter.
 */
public class Maildrop implements Iterable<Map.Entry<Integer,Message>> {
	
	/** La variable qui contient les messages
	 * ainsi que leurs indexes correspondants.
	 */
	private final SortedMap<Integer,Message> messages;
	
	/** La variable qui contient le dernier index différent de 0
	 * qui a été utilisé.
	 */
	private int lastIndex = 0;
	
	/** Construit le Maildrop, initialement vide. */
	public Maildrop() {
		// A TreeMap keeps indexes sorted, so LIST prints messages in ascending order.
		messages = new TreeMap<Integer,Message>();
	}
	
	/** Ajoute le message à la boîte aux lettres. */
	public void dropMessage(Message message) {
		// l'index commence à 1
		messages.put(++lastIndex, message);
	}
	
	/** Renvoie la taille totale en octets
	 * des messages ajoutés à la boîte aux lettres.
	 * @return  la taille totale en octets.
	 */
	public int size() {
		// Only messages not marked deleted are summed; this total is what STAT and LIST report.
		int size = 0;
		for (Message m : messages.values()) {
			if (!m.deleted)
				size += m.size();
		}
		return size;
	}
	
	/** Renvoie le nombre total
	 * des messages ajoutés à la boîte aux lettres.
	 * @return  le nombre total des messages.
	 */
	public int count() {
		// Deleted messages are skipped but keep their index, so count() can be lower than the
		// highest index.
		int count = 0;
		for (Message msg : messages.values()) {
			if (!msg.deleted)
				count ++;
		}
		return count;
	}
	
	/** Renvoie le message selon l'index donné.
	 * 
	 * @param index  l'index à partir de 1.
	 * @return  le message.
	 */
	public Message getMessage(int index) {
		// pas de test nécessaire
		return messages.get(index);
	}
	
	/** Retire la marque d'effacement de tous les messages. */
	public void reset() {
		// This only clears marks; no entry is removed, so indexes stay stable.
		for (Message msg : messages.values())
			msg.deleted = false;
	}
	
	@Override
	public Iterator<Map.Entry<Integer, Message>> iterator() {
		// Iterates in ascending index order and includes deleted messages, which callers must
		// filter.
		return messages.entrySet().iterator();
	}

}

package anticheat;

import java.util.Deque;
import java.util.Iterator;

/**
 * A {@link Deque} whose iterators are {@link Cursor}s.
 *
 * @param <E> the type of element
 * @see Cursor
 */
interface IterableDeque<E> extends Deque<E> {

  /**
   * Returns an iterator over elements of type {@code E}.
   *
   * @return an {@code Iterator}.
   */
  @Override
  Cursor<E> iterator();

  /**
   * Returns an iterator over elements of type {@code E}. The iteration order is from the tail to
   * the head of the deque, opposite of {@link #iterator()}.
   *
   * @return an {@code Iterator}.
   */
  @Override
  Cursor<E> descendingIterator();

  /**
   * An iterator over the elements of the deque.
   *
   * @param <E> the type of element
   */
  interface Cursor<E> extends Iterator<E> {}
}

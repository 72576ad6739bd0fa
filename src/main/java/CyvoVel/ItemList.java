/*
 * List whose getItem casts the stored entry at the given index to Item.
 */
package CyvoVel;

class ItemList extends ListBase {
   public Item getItem(int index) {
      return (Item)this.items.get(index);
   }
}

package CyvoVel;

class IndexedArrayNode extends DataNode
{
	  /**
	   * Creates a new indexed array using the given key
	   *
	   * @param  name      the name of the current element
	   * @param  base      an array element to use as a template for copies
	   * @param  c the number of elements in the array
	   */
	  protected IndexedArrayNode(Object name, DataNode base, int c)
	  { super(name, DataNode.Kind.Array);
	    template = base;
	    count = c;
	  }

	  /**
	   * Prevent use of default constructor;
	   */
	  private IndexedArrayNode() {}

	  /**
	   * Returns the number of elements in the array.
	   *
	   * @return the number of elements in the array
	   */
	  @Override
	  public int size()
	  {
	    // A count of -1 or lower means the array is not template-driven, so the stored children
	    // decide the size.
	    if (this.count > -1) return count;
	    return super.size();
	  }

	  /**
	   * Returns the array value at the given index.
	   *
	   * @param index the array index
	   *
	   * @return the array value at the given index
	   */
	  @Override
	  public DataNode getItem(int index)
	  { if (this.count > -1)
	    { DataNode e = template.copy();
	      e.index = index;
	      return e;
	    }
	    return super.getItem(index);
	  }

	  /**
	   * Gets a copy of this node
	   *
	   * @return a copy of this node
	   */
	  @Override
	  public DataNode copy()
	  { IndexedArrayNode c = new IndexedArrayNode();
	    c.copyFrom(this);
	    // The count and template are carried over, so the copy stays in template mode; the
	    // template itself is shared, not copied.
	    c.count = count;
	    c.template = template;
	    return c;
	  }

	  /**
	   * Returns a clone of this node
	   *
	   * @return a clone of this node
	   */
	  @Override
	  public Object clone() throws CloneNotSupportedException
	  { return copy();
	  }

	  /**
	   * The template element used to construct copies
	   */
	  private DataNode template;

	  /**
	   * The number of elements in the array
	   */
	  private int count;
	}

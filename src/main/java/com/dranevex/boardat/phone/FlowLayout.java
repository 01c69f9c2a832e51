/*
 * Lays out children left to right in rows, starting a new row when the next child would pass the
 * available width. onMeasure measures each child at its own size, groups the children into rows
 * and sizes the layout to fit those rows. onLayout places children from those stored rows, so it
 * relies on onMeasure having run first. With no children, the height is defaultHeight.
 */
package com.dranevex.boardat.phone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FlowLayout extends ViewGroup {
  private int horizontalSpacing = 15;
  private int verticalSpacing = 15;
  /**
   * Height that onMeasure uses when there are no children.
   */
  private int defaultHeight = 75;

  private ArrayList<Row> rows = new ArrayList<Row>();

  /**
   * A row's width is the sum of its children's widths plus one horizontalSpacing between each
   * pair; its height is that of its tallest child.
   */
  class Row {
    private ArrayList<View> children = new ArrayList<View>();
    private int width;
    private int height;

    public void addChild(View view) {
      // A view already in the row is ignored, so it never counts twice toward the width.
      if (!children.contains(view)) {
        children.add(view);
        if (children.size() == 1) {
          width = view.getMeasuredWidth();
        }
        else {
          width += view.getMeasuredWidth() + horizontalSpacing;
        }
        height = Math.max(height, view.getMeasuredHeight());
      }
    }

    public int getWidth() {
      return width;
    }

    public int getHeight() {
      return height;
    }

    public ArrayList<View> getChildren() {
      return children;
    }
  }

  public FlowLayout(Context context) {
    super(context);
  }

  public FlowLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setHorizontalSpacing(int horizontalSpacing) {
    this.horizontalSpacing = horizontalSpacing;
  }

  public void setVerticalSpacing(int verticalSpacing) {
    this.verticalSpacing = verticalSpacing;
  }

  public void setHeight(int height) {
    this.defaultHeight = height;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    rows.clear();

    int width = MeasureSpec.getSize(widthMeasureSpec);
    int availableWidth = width - getPaddingLeft() - getPaddingRight();

    Row currentRow = new Row();

    for (int i = 0; i < getChildCount(); i++) {
      View currentChild = getChildAt(i);
      // A spec of 0 is UNSPECIFIED with size 0, so each child reports its natural size, unaffected
      // by this layout's width.
      currentChild.measure(0, 0);

      // The first child always goes in the row, even when it is wider than the space, so no stored
      // row is ever empty.
      if (currentRow.getChildren().size() == 0) {
        currentRow.addChild(currentChild);
      }
      else if (currentRow.getWidth() + horizontalSpacing + currentChild.getMeasuredWidth() > availableWidth) {
        rows.add(currentRow);
        currentRow = new Row();
        currentRow.addChild(currentChild);
      }
      else {
        currentRow.addChild(currentChild);
      }

      // The last row is stored here, since no overflowing child ever closes it.
      if (i == getChildCount() - 1) {
        rows.add(currentRow);
      }
    }

    int height = 0;
    height += getPaddingTop();
    height += getPaddingBottom();
    if (rows.size() > 0) {
      for (int i = 0; i < rows.size(); i++) {
        height += rows.get(i).getHeight();
      }
      // Spacing appears only between rows: two rows of 75 with spacing 15 and no padding give a
      // height of 165.
      height += ((rows.size() - 1) * verticalSpacing);

      setMeasuredDimension(width, height);
    }
    else {
      setMeasuredDimension(width, defaultHeight);
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int childLeft = getPaddingLeft();
    int childTop = getPaddingTop();


    for (int i = 0; i < rows.size(); i++) {
      Row currentRow = rows.get(i);
      if (i > 0) {
        childTop += (verticalSpacing + rows.get(i - 1).getHeight());
      }

      ArrayList<View> rowChildren = currentRow.getChildren();
      int extraWidthPerChild = remainingWidth(currentRow) / rowChildren.size();
      for (int j = 0; j < rowChildren.size(); j++) {
        View currentChild = rowChildren.get(j);
        int measuredChildWidth = currentChild.getMeasuredWidth();
        // Measures the child again at the exact width it already has; the height spec of 0 leaves
        // its height unspecified.
        currentChild.measure(MeasureSpec.makeMeasureSpec(measuredChildWidth, MeasureSpec.EXACTLY), 0);


        // The first child of each row starts at the left padding. Later children follow the
        // previous child after horizontalSpacing and take its top and bottom, so every child in a
        // row gets the first child's height.
        if (j == 0) {
          currentChild.layout(childLeft, childTop, childLeft + currentChild.getMeasuredWidth(), childTop + currentChild.getMeasuredHeight());
        }
        else {
          View lastChild = rowChildren.get(j - 1);
          int newLeft = lastChild.getRight() + horizontalSpacing;
          int newTop = lastChild.getTop();
          int newRight = newLeft + currentChild.getMeasuredWidth();
          int newBottom = lastChild.getBottom();
          currentChild.layout(newLeft, newTop, newRight, newBottom);
        }
      }
    }
  }

  /**
   * Width left over in the row after its children and their spacing.
   */
  private int remainingWidth(Row row) {
    return getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - row.getWidth();
  }
}

package com.dorvano.client.dependencies.webrtc.widgets;

import android.view.View;

import com.dorvano.roots.AppObject;
import com.dorvano.utilities.Smartglasses;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Links HUD widgets into one horizontal focus ring through their next-focus IDs. The ring is
 * rebuilt whenever a widget group changes.
 */
public class AssistanceHUDWidgetFocusManager extends AppObject

{



// instance fields
private List<View> _floatingBottomWidgets;

private List<View> _floatingTopWidgets;

private List<View> _toolbarLeftWidgets;
private List<View> _toolbarMiddleWidgets;
private List<View> _toolbarRightWidgets;






// instance properties
public List<View> getFloatingBottomWidgets()

{

// A null group reads as empty, so the focus update can iterate every group without null checks.
return Utilities.replaceIfNull(_floatingBottomWidgets, Collections.emptyList());
}


public void setFloatingBottomWidgets(List<View> floatingBottomWidgets)

{

// Setting an equal list does nothing, so the focus chain is only rebuilt on a real change.
// Mutating a stored list in place does not trigger a rebuild.
if (Utilities.areObjectsEqual(_floatingBottomWidgets, floatingBottomWidgets))
{ return; }


this._floatingBottomWidgets = floatingBottomWidgets;

this.updateWidgetsNextFocusIDs();
}


public List<View> getFloatingTopWidgets()

{

return Utilities.replaceIfNull(_floatingTopWidgets, Collections.emptyList());
}


public void setFloatingTopWidgets(List<View> floatingTopWidgets)

{

if (Utilities.areObjectsEqual(_floatingTopWidgets, floatingTopWidgets))
{ return; }


this._floatingTopWidgets = floatingTopWidgets;

this.updateWidgetsNextFocusIDs();
}


public List<View> getToolbarLeftWidgets()
{

return Utilities.replaceIfNull(_toolbarLeftWidgets, Collections.emptyList());
}


public void setToolbarLeftWidgets(List<View> toolbarLeftWidgets)

{

if (Utilities.areObjectsEqual(_toolbarLeftWidgets, toolbarLeftWidgets))
{ return; }


this._toolbarLeftWidgets = toolbarLeftWidgets;

this.updateWidgetsNextFocusIDs();
}


/**
 * Gets the middle widgets on the HUD toolbar.
 * @return the middle widgets on the HUD toolbar.
 */
public List<View> getToolbarMiddleWidgets()

{

return Utilities.replaceIfNull(_toolbarMiddleWidgets, Collections.emptyList());
}


/**
 * Sets the middle widgets on the HUD toolbar and updates their next focus IDs.
 * @param toolbarMiddleWidgets the middle widgets on the HUD toolbar.
 */
public void setToolbarMiddleWidgets(List<View> toolbarMiddleWidgets)

{

if (Utilities.areObjectsEqual(_toolbarMiddleWidgets, toolbarMiddleWidgets))
{ return; }


this._toolbarMiddleWidgets = toolbarMiddleWidgets;

this.updateWidgetsNextFocusIDs();
}


public List<View> getToolbarRightWidgets()
{

return Utilities.replaceIfNull(_toolbarRightWidgets, Collections.emptyList());
}


public void setToolbarRightWidgets(List<View> toolbarRightWidgets)
{

if (Utilities.areObjectsEqual(_toolbarRightWidgets, toolbarRightWidgets))
{ return; }


this._toolbarRightWidgets = toolbarRightWidgets;

this.updateWidgetsNextFocusIDs();
}








public AssistanceHUDWidgetFocusManager()

{

super(false);
}






// dynamic instance methods
/**
 * Checks to see if a list of widgets contains unfocusable widgets.
 * @param widgets the list of widgets to check.
 * @return true if a list of widgets contains unfocusable widgets.
 */
private boolean containsUnfocusableWidgets(List<View> widgets)

{

for (final View widget : widgets)

{

if (!widget.isFocusable())
{ return true; }
}

return false;
}


/**
 * Gets a list of the focusable widgets and places them in the same order as the provided list.
 * @param widgets the widgets to filter.
 * @return a list of the focusable widgets.
 */
private List<View> filterWidgetsByFocusable(List<View> widgets)

{

// Returns the caller's own list when nothing needs removing, so the result may share the list;
// callers here only read it.
if (!containsUnfocusableWidgets(widgets))
{ return widgets; }


final int widgetsSize = widgets.size();

// With an empty list the loop above finds no unfocusable widget and returns first, so this check
// only guards against an empty list reaching the copy below.
if (widgetsSize == 0)
{ return widgets; }


final List<View> focusableWidgets = new ArrayList<>(widgetsSize);


for (final View widget : widgets)

{

if (widget.isFocusable())
{ focusableWidgets.add(widget); }
}


return focusableWidgets;
}


/**
 * Chains two widgets using next focus IDs.
 * @param leftmostWidget the left side of the chain.
 * @param rightmostWidget the right side of the chain.
 */
private void horizontallyChainWidgets(View leftmostWidget, View rightmostWidget)

{

// Either end is null when a group has no focusable widgets, and then no link is made.
if (leftmostWidget == null || rightmostWidget == null)
{ return; }


// Links use the views' IDs, so a widget with View.NO_ID produces a link that leads nowhere.
leftmostWidget.setNextFocusRightId(rightmostWidget.getId());
rightmostWidget.setNextFocusLeftId(leftmostWidget.getId());
}


private List<View> newFocusableFloatingWidgets()

{

// Top widgets come before bottom widgets, which fixes where the chain starts and ends.
final List<View> floatingWidgets = new ArrayList<>(this.getFloatingTopWidgets());
floatingWidgets.addAll(this.getFloatingBottomWidgets());

return floatingWidgets;
}


/**
 * The order left, middle, right sets the order of the chain from left to right. The result is a
 * fresh list, so changing it never touches the stored groups.
 */
private List<View> newFocusableToolbarWidgets()

{

final List<View> toolbarWidgets = new ArrayList<>(this.getToolbarLeftWidgets());
toolbarWidgets.addAll(this.getToolbarMiddleWidgets());
toolbarWidgets.addAll(this.getToolbarRightWidgets());

return toolbarWidgets;
}


private void resetWidgetNextFocusIDs(View widget)

{

widget.setNextFocusDownId(View.NO_ID);
widget.setNextFocusForwardId(View.NO_ID);
widget.setNextFocusLeftId(View.NO_ID);
widget.setNextFocusRightId(View.NO_ID);
widget.setNextFocusUpId(View.NO_ID);
}


private void resetWidgetsNextFocusIDs(List<View> widgets)

{

for (final View widget : widgets)
{ this.resetWidgetNextFocusIDs(widget); }
}


/**
 * Updates several views (widgets) associated with AssistanceHUDs to set their nextFocus properties.
 */
private void updateWidgetsNextFocusIDs()

{

final List<View> toolbarWidgets = this.newFocusableToolbarWidgets();
final List<View> floatingWidgets = this.newFocusableFloatingWidgets();

// Reset every widget, focusable or not, before the mode check, so that turning focusable mode off,
// or removing a widget from its group, leaves no stale next-focus IDs behind.
this.resetWidgetsNextFocusIDs(toolbarWidgets);
this.resetWidgetsNextFocusIDs(floatingWidgets);

// do nothing if focusing is not active
if (!Smartglasses.IS_FOCUSABLE_MODE_ACTIVE)
{ return; }


final List<View> focusableToolbarWidgets = this.filterWidgetsByFocusable(toolbarWidgets);
final List<View> focusableFloatingWidgets = this.filterWidgetsByFocusable(floatingWidgets);


// set the toolbar widgets' properties
int i, j;


// links the toolbar widgets horizontally to each other
for (i = 1; i < focusableToolbarWidgets.size(); i++)

{

this.horizontallyChainWidgets(focusableToolbarWidgets.get(i-1), focusableToolbarWidgets.get(i));
}


// links the floating widgets horizontally to each other
for (j = 1; j < focusableFloatingWidgets.size(); j++)

{

// Arguments are reversed, so each floating widget is the right neighbour of the one after it, and
// moving right walks the floating list backwards toward the first top widget.
this.horizontallyChainWidgets(focusableFloatingWidgets.get(j), focusableFloatingWidgets.get(j-1));
}


// links the multiple focus paths horizontally
this.horizontallyChainWidgets(Utilities.getFirstListItem(focusableFloatingWidgets), Utilities.getFirstListItem(focusableToolbarWidgets));
// These two links close a ring: the last toolbar widget moves right into the last floating widget,
// and the first floating widget moves right into the first toolbar widget. If either list is
// empty, the getters return null and the link is skipped.
this.horizontallyChainWidgets(Utilities.getLastListItem(focusableToolbarWidgets), Utilities.getLastListItem(focusableFloatingWidgets));
}


}

package de.bralevel.dashface.models.turnover;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.bralevel.dashface.DashfaceApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * A category, folder or leaf.
 */

public class TurnoverModel {
    /**
     * Preference keys: LEFT_YEAR holds the current year and RIGHT_YEAR the previous year, as read
     * by getYear.
     */
    public static final String LEFT_YEAR = "leftYear";
    public static final String RIGHT_YEAR = "rightYear";

    private String id;
    private String parentId;
    private String name;
    private int sequence;

    // If null, this node does not have a parent,
    // i.e. it is the top node.
    // If non-null, this is a subnode
    private TurnoverModel parent;

    private List<TurnoverModel> children;
    // The values of this node
    private List<TurnoverElementModel> turnoverElementList;
    private boolean isLeaf;
    // Used to keep track of already loaded/opened subnodes.
    private boolean subnodesLoaded;

    private int selectedElementIndex;

    /**
     * Creates a basic model with empty element and child lists.
     *
     * @param id
     * @param name
     */
    public TurnoverModel(String id, String name) {
        this.id = id;
        this.name = name;

        this.turnoverElementList = new ArrayList<TurnoverElementModel>();
        this.children = new ArrayList<TurnoverModel>();
    }

    /**
     * Used only by newModelFromMap, which sets every field itself, including both lists.
     */
    private TurnoverModel() {
        super();
    }

    public TurnoverModel getParent() {
        return parent;
    }

    public void setParent(TurnoverModel parent) {
        this.parent = parent;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public boolean isSubnodesLoaded() {
        return subnodesLoaded;
    }

    public void setSubnodesLoaded(boolean subnodesLoaded) {
        this.subnodesLoaded = subnodesLoaded;
    }

    public int getSelectedElementIndex() {
        return selectedElementIndex;
    }

    public void setSelectedElementIndex(int selectedElementIndex) {
        this.selectedElementIndex = selectedElementIndex;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSequence() {
        return sequence;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public List<TurnoverModel> getChildren() {
        return children;
    }

    public List<TurnoverElementModel> getElements() {
        return turnoverElementList;
    }

    /**
     * Convenience method to get either the left or the right corresponding value from the preferences
     * and return it.
     *
     * @return The year value.
     */
    private int getYear(boolean previous) {
        String left = "";
        String right = "";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DashfaceApplication.getInstance());
        left = prefs.getString(TurnoverModel.LEFT_YEAR, "2020");
        right = prefs.getString(TurnoverModel.RIGHT_YEAR, "2019");

        if (previous) {
            return Integer.parseInt(right);
        } else {
            return Integer.parseInt(left);
        }
    }

    /**
     * Convenience method to get the "current year" as specified by the corresponding preference
     * value.
     *
     * @return
     */
    public int getCurrentYear() {
        return getYear(false);
    }

    /**
     * Convenience method to get the year as specified for the "previous year" by the corresponding
     * preference.
     *
     * @return
     */
    public int getPreviousYear() {
        return getYear(true);
    }


    /**
     * Convenience method to check whether
     * a certain TurnOver "node" has a parent.
     * Any TurnOver object without a parent is
     * a root object.
     *
     * @return
     */
    public boolean HasParent() {
        return (parent != null);
    }

    /**
     * Retrieves current or previous year sum.
     *
     * @param previous True for previous year, false for current year.
     * @return
     */
    public double getTotalYear(boolean previous) {
        return getCurrentMonthSum(getYear(previous));
    }

    /**
     * Gets the sum of the current month of the previously selected year.
     *
     * @return Value in double format.
     */
    private double getCurrentMonthSum(int year) {
        double sum = 0;

        List<TurnoverElementModel> values = getValuesFromYear(year);
        int size = values.size();

        for (int i = 0; i < getNumMonths(getCurrentYear()); i++) {
            if (i > size - 1) {
                break;
            }
            sum += values.get(i).getValue();
        }

        return sum;
    }

    /**
     * Gets the total yearly value for the given year.
     *
     * @param year The desired year as int.
     * @return The value for the given year.
     */
    public double getTotalYearFromYear(int year) {
        double sum = 0;

        List<TurnoverElementModel> values = getValuesFromYear(year);
        for (TurnoverElementModel model : values) {
            sum += model.getValue();
        }

        return sum;
    }

    /**
     * Gets a list of TurnoverElementModels for the given year as specified by the "year" int value.
     *
     * @param year The desired year as int.
     * @return The List<TurnoverElementModel> which might be empty but never null.
     */
    public List<TurnoverElementModel> getValuesFromYear(int year) {
        int beginFiscalYear = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(DashfaceApplication.getInstance())
                .getString("beginFiscalYear", "0"));

        List<TurnoverElementModel> result = new ArrayList<TurnoverElementModel>();

        int y, m;

        for (TurnoverElementModel ele : turnoverElementList) {
            y = ele.getDate().get(Calendar.YEAR);
            m = ele.getDate().get(Calendar.MONTH);

            // Months are 0-indexed (0-11)
            if ((y == year && m >= beginFiscalYear)
                    || (y == year + 1 && m < beginFiscalYear)) {
                result.add(ele);
            }
        }
        return result;
    }

    /**
     * Gets the comparison value for the previous year,
     * summed over the same number of months as the current year.
     *
     * @return The comparison value.
     */
    public double getComparisonPrevYear() {
        return getCurrentMonthSum(getPreviousYear());
    }

    /**
     * The change against the previous year in percent.
     *
     * @return
     */
    public double getPrevYearPercentage() {
        double prevYearValue = getCurrentMonthSum(getPreviousYear());
        double currentYearValue = getCurrentMonthSum(getCurrentYear());

        if (currentYearValue != 0 && prevYearValue != 0) {
            return (currentYearValue * 100) / prevYearValue - 100;
        } else {
            return 0;
        }
    }

    /**
     * Returns 0 for an empty list; otherwise the minimum over elements of every year.
     */
    public double getMin() {
        if (turnoverElementList.size() == 0)
            return 0;

        double min = turnoverElementList.get(0).getValue();
        for (TurnoverElementModel model : turnoverElementList) {
            if (model.getValue() < min)
                min = model.getValue();
        }
        return min;
    }

    public double getMax() {
        if (turnoverElementList.size() == 0)
            return 0;

        double max = turnoverElementList.get(0).getValue();
        for (TurnoverElementModel model : turnoverElementList) {
            if (model.getValue() > max)
                max = model.getValue();
        }
        return max;
    }

    /**
     * Counts fiscal months elapsed before the current month, with both months made 1-based. With
     * beginFiscalYear 0 in May: 5 - 1 = 4. With beginFiscalYear 9 in May: 12 - 10 + 5 = 7. The
     * month of the fiscal start gives 0. Other years give 12.
     */
    private int getNumMonths(int year) {
        int numMonths = 12;

        int beginFiscalYear = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(DashfaceApplication.getInstance())
                .getString("beginFiscalYear", "0")) + 1;

        Calendar cal = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH) + 1;
        int beforeYear = cal.get(Calendar.YEAR) - 1;

        // Check if selected year is now.
        if (year >= beforeYear &&
                !(year == cal.get(Calendar.YEAR) - 1 && month >= beginFiscalYear)
        ) {
            if (beginFiscalYear <= month) {
                numMonths = month - beginFiscalYear;
            } else {
                numMonths = (12 - beginFiscalYear) + month;
            }
        }

        return numMonths;
    }

    /**
     * Reads UpdateNamedRootNodeResult when present, otherwise UpdateDataNodeResult. The first
     * category becomes the root.
     */
    public static TurnoverModel newModelFromMap(Map<String, Object> data) {
        if (data == null) {
            return null;
        }

        String typeName = "UpdateDataNodeResult";
        if (data.containsKey("UpdateNamedRootNodeResult")) {
            typeName = "UpdateNamedRootNodeResult";
        }

        Map<String, Object> dataResult = (Map<String, Object>) data.get(typeName);
        List<Map<String, Object>> categories = (List<Map<String, Object>>) dataResult.get("Categories");
        ListIterator<Map<String, Object>> categoriesIterator = categories.listIterator();

        TurnoverModel rootModel = null;

        while (categoriesIterator.hasNext()) {
            Map<String, Object> catData = categoriesIterator.next();
            List<Map<String, Object>> dataSetsList = (List<Map<String, Object>>) catData
                    .get("ElementArray");

            // selectedElementIndex starts at -1 here, while the public constructor leaves it at 0.
            TurnoverModel currentCategoryModel = new TurnoverModel();

            currentCategoryModel.id = (String) catData.get("Id");
            currentCategoryModel.parentId = (String) catData.get("ParentId");
            currentCategoryModel.name = (String) catData.get("Name");
            currentCategoryModel.sequence = (Integer) catData.get("Sequence");
            currentCategoryModel.children = new ArrayList<TurnoverModel>();
            currentCategoryModel.turnoverElementList = new ArrayList<TurnoverElementModel>();
            currentCategoryModel.isLeaf = (Boolean) catData.get("IsLeaf");
            currentCategoryModel.selectedElementIndex = -1;

            // The first category is the root, all others are attached to their parent
            if (rootModel == null) {
                rootModel = currentCategoryModel;

            } else {
                // Only already-attached nodes are searched, so a parent must precede its children
                // in Categories. Otherwise findParent returns null and the next line throws.
                TurnoverModel parentModel = findParent(rootModel, currentCategoryModel.parentId);
                currentCategoryModel.parent = parentModel;
                // The children arrive in this same response, so the parent counts as loaded.
                parentModel.setSubnodesLoaded(true);
                parentModel.children.add(currentCategoryModel);
            }

            ListIterator<Map<String, Object>> dataSetIter = dataSetsList.listIterator();
            while (dataSetIter.hasNext()) {
                Map<String, Object> elementMap = dataSetIter.next();
                // An empty map has no Date, and TurnoverElementModel.newModelFromMap would throw
                // on it.
                if (elementMap.size() == 0) {
                    continue;
                }

                TurnoverElementModel element = TurnoverElementModel.newModelFromMap(elementMap);
                currentCategoryModel.turnoverElementList.add(element);
            }
            // Sorted by date so getCurrentMonthSum takes the earliest elements first.
            Collections.sort(currentCategoryModel.turnoverElementList);
        }

        return rootModel;
    }

    /**
     * Depth-first search from root; returns null when no node has that id.
     */
    private static TurnoverModel findParent(TurnoverModel root, String parentId) {
        if (root == null)
            return null;
        if (parentId.equals(root.id)) {
            return root;
        }
        if (root.children != null) {
            for (int i = 0; i < root.children.size(); i++) {
                TurnoverModel foundResult = findParent(root.children.get(i), parentId);
                if (foundResult != null)
                    return foundResult;
            }
        }

        return null;
    }

    private static TurnoverModel findParentByModel(TurnoverModel model, TurnoverModel parent) {
        if (model == null)
            return null;
        if (parent.id.equals(model.parentId)) {
            return parent;
        }
        if (parent.children != null) {
            for (int i = 0; i < parent.children.size(); i++) {
                TurnoverModel foundResult = findParentByModel(model, parent.children.get(i));
                if (foundResult != null)
                    return foundResult;
            }
        }

        return null;
    }

    private TurnoverModel findModelById(String id) {
        if (this.getId().equals(id)) {
            return this;
        }
        if (this.children != null) {
            for (int i = 0; i < this.children.size(); i++) {
                TurnoverModel foundResult = children.get(i).findModelById(id);
                if (foundResult != null)
                    return foundResult;
            }
        }

        return null;
    }

    /**
     * Finds the right TurnoverElementModel from the current node.
     * An TurnoverModel (=node in the tree) may have several
     * TurnoverElementModels (different values). This method is used
     * to retrieve a desired value.
     *
     * @param index The index selected by the user or another calling method.
     * @return A TurnoverElementModel instance or null, if not found.
     */
    public TurnoverElementModel findElementByIndex(int index) {
        if (turnoverElementList == null || turnoverElementList.size() == 0) {
            return null;
        }

        if (turnoverElementList.size() > index) {
            return turnoverElementList.get(index);
        } else {
            return null;
        }
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}

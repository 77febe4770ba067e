// Shared script of the scripting pages (detailView/searchView/calendarView.html) and of HTML views
// (WebViewFragment puts it at the top of the body). It keeps the values the app sends in $ and
// answers the calls the app makes into the page; the pages reach the app through Android.* and,
// in HTML views, Web.*.

// jQuery when the page loaded it, otherwise a plain namespace.
var $ = window.$ || {};

$.searchResults = [];
$.sublists = {};
$.scriptSearchResults = {};

// Base64 (as sent by the app) to text, read as UTF-8.
$.decode = function (base64) {
    if (!base64) {
        return "";
    }
    return decodeURIComponent(escape(atob(base64)));
};

// JSON text to a value; text that is no JSON stays as it is.
$.parse = function (text) {
    try {
        return JSON.parse(text);
    } catch (e) {
        return text;
    }
};

// ---- calls of the scripting pages ----

function updateMetaObject(isNew) {
    if ($.metaObject) {
        $.metaObject.isNew = isNew;
    }
}

function dashface_refreshGlobal(globalBase64) {
    $.global = $.parse($.decode(globalBase64));
}

// The app sends the whole list from index 0 on; index -1 means an empty list.
function addSearchResultItem(index, itemBase64) {
    if (index <= 0) {
        $.searchResults = [];
    }
    if (index >= 0) {
        $.searchResults[index] = $.parse($.decode(itemBase64));
    }
}

function addSublistSearchResultItem(metaViewId, index, itemBase64) {
    if (index <= 0 || !$.sublists[metaViewId]) {
        $.sublists[metaViewId] = [];
    }
    $.sublists[metaViewId][index] = $.parse($.decode(itemBase64));
}

function addScriptSearchResultItem(callbackId, index, itemBase64) {
    if (index <= 0 || !$.scriptSearchResults[callbackId]) {
        $.scriptSearchResults[callbackId] = [];
    }
    $.scriptSearchResults[callbackId][index] = $.parse($.decode(itemBase64));
}

function changeMetaObjectPrimaryKey(metaObjectId, oldPrimaryKey, newPrimaryKey, keyFieldName) {
    var object = $.metaObject;
    if (object && object.metaObjectId == metaObjectId && object.dataFields[keyFieldName] == oldPrimaryKey) {
        object.dataFields[keyFieldName] = newPrimaryKey;
    }
}

// ---- calls of HTML views ----
// The page marks its parts with <detail-view>, <list-view>, <search-view> and <reference-view>;
// <field-name data-field="..."> stands for a field. The app fills the detail fields itself.

function fieldElements(container, fieldName) {
    var found = [];
    var all = container.getElementsByTagName("field-name");
    for (var i = 0; i < all.length; i++) {
        if (fieldName === undefined || all[i].getAttribute("data-field") == fieldName) {
            found.push(all[i]);
        }
    }
    return found;
}

function detailElement() {
    return document.getElementsByTagName("detail-view")[0] || document.body;
}

// Hands the current page to the app, which reloads it when editing is cancelled.
function saveHtml() {
    Web.addHtml("<!DOCTYPE html>" + document.documentElement.outerHTML);
}

// Turns one detail field into an input; options is a JSON object key -> text for SELECT fields.
function editMode(fieldName, fieldType, options) {
    var elements = fieldElements(detailElement(), fieldName);
    for (var i = 0; i < elements.length; i++) {
        var element = elements[i];
        if (element.getAttribute("data-editing")) {
            continue;
        }
        var text = element.textContent;
        var input;
        if (fieldType == "SELECT") {
            input = document.createElement("select");
            var choices = $.parse(options);
            for (var key in choices) {
                var option = document.createElement("option");
                option.value = key;
                option.textContent = choices[key];
                option.selected = choices[key] == text;
                input.appendChild(option);
            }
        } else if (fieldType == "BOOL") {
            var box = element.getElementsByTagName("input")[0];
            input = document.createElement("input");
            input.type = "checkbox";
            input.checked = box ? box.checked : false;
        } else if (fieldType == "IMAGE") {
            continue;
        } else {
            input = document.createElement("input");
            input.type = "text";
            input.value = text;
        }
        input.setAttribute("data-type", fieldType);
        element.innerHTML = "";
        element.appendChild(input);
        element.setAttribute("data-editing", "true");
    }
}

function fieldValue(element) {
    var input = element.querySelector("input,select");
    if (input.type == "checkbox") {
        return input.checked ? "1" : "0";
    }
    return input.value;
}

// Required fields (JSON array of names) must be filled before the app saves.
function checkRequired(required) {
    var names = $.parse(required);
    var missing = [];
    for (var i = 0; i < names.length; i++) {
        var elements = fieldElements(detailElement(), names[i]);
        for (var j = 0; j < elements.length; j++) {
            var empty = elements[j].getAttribute("data-editing") && fieldValue(elements[j]) === "";
            elements[j].style.outline = empty ? "2px solid #C62828" : "";
            if (empty) {
                missing.push(names[i]);
            }
        }
    }
    if (missing.length == 0) {
        Web.save();
    }
}

// Sends the edited fields whose value differs from the shown one (shown: JSON field -> text).
function save(shown) {
    var before = $.parse(shown) || {};
    var values = {};
    var elements = fieldElements(detailElement());
    for (var i = 0; i < elements.length; i++) {
        var element = elements[i];
        if (!element.getAttribute("data-editing")) {
            continue;
        }
        var name = element.getAttribute("data-field");
        var value = fieldValue(element);
        var select = element.querySelector("select");
        var text = select ? select.options[select.selectedIndex].textContent : value;
        if (before[name] === undefined || before[name] != text) {
            values[name] = value;
        }
    }
    Web.saveValues(JSON.stringify(values));
}

function referenceField(fieldName, value, metaObjectId, metaViewId, referenceValue) {
    var views = document.getElementsByTagName("reference-view");
    for (var i = 0; i < views.length; i++) {
        if (views[i].getAttribute("meta-object-id") == metaObjectId) {
            var elements = fieldElements(views[i], fieldName);
            for (var j = 0; j < elements.length; j++) {
                elements[j].textContent = value;
            }
        }
    }
}

function showNextNumber(number) {
    var element = document.getElementById("showNextNumber");
    if (element) {
        element.textContent = number;
    }
}

// The list element the results belong to: the list-view with one of the ids, else the first
// list-view, else the search-view.
function resultContainer(firstId, secondId) {
    var lists = document.getElementsByTagName("list-view");
    for (var i = 0; i < lists.length; i++) {
        var id = lists[i].getAttribute("meta-view-id");
        if (id && (id == firstId || id == secondId)) {
            return lists[i];
        }
    }
    return lists[0] || document.getElementsByTagName("search-view")[0];
}

// Results: Base64 JSON primary key -> [ {field: value} ]. The container's original content is the
// row template: each row is a copy of it with the field-name elements filled; a tap opens the record.
function setSearchResults(resultsBase64, hasNext, isFirstPageLoaded, firstId, secondId) {
    var container = resultContainer(firstId, secondId);
    if (!container) {
        return;
    }
    if (!container.rowTemplate) {
        container.rowTemplate = document.createElement("div");
        while (container.firstChild) {
            container.rowTemplate.appendChild(container.firstChild);
        }
    }
    var rows = container.rows || (container.rows = document.createElement("div"));
    if (rows.parentNode != container) {
        container.appendChild(rows);
    }
    if (isFirstPageLoaded == "true") {
        rows.innerHTML = "";
    }
    var results = $.parse($.decode(resultsBase64));
    var listId = container.getAttribute("meta-view-id") || "null";
    var objectId = container.getAttribute("meta-object-id") || "";
    for (var key in results) {
        var fields = results[key][0];
        var row = container.rowTemplate.cloneNode(true);
        var elements = fieldElements(row);
        for (var i = 0; i < elements.length; i++) {
            var value = fields[elements[i].getAttribute("data-field")];
            elements[i].textContent = value === undefined || value == "null" ? "" : value;
        }
        row.setAttribute("data-key", key);
        row.onclick = function () {
            Web.selectRow(this.getAttribute("data-key"), listId, objectId);
        };
        rows.appendChild(row);
    }
    var more = container.moreButton || (container.moreButton = document.createElement("button"));
    more.textContent = "Show more";
    more.onclick = function () {
        Web.showNext();
    };
    more.style.display = hasNext == "true" ? "" : "none";
    container.appendChild(more);
}

function getGlobalValue(global) {
    $.global = $.parse(global);
}

package de.renrelor.app
